/*
 * Callback for a task: completion, a success or failure result, and cancellation.
 */
package com.velbevik.view.fragment;

public interface TaskCallback
{
   public void onComplete();

   public void onResult(boolean success);

   public void onCancelled();
}
