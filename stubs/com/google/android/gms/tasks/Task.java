/*
 * The Task is always already complete, and addOnCompleteListener calls the listener at once on the
 * caller's thread, unlike Play services, which schedules it on the main thread.
 */
package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task, as the Firebase stand-in hands it out: already completed
 * with its result.
 */
public class Task<TResult> {
  private final TResult result;

  public Task(TResult result) { this.result = result; }

  public boolean isSuccessful() { return true; }

  public TResult getResult() { return result; }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    listener.onComplete(this);
    return this;
  }
}
