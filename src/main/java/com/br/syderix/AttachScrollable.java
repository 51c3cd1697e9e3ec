/*
 * Lets an implementing component receive a scrollable view to attach.
 */
package com.br.syderix;

import android.view.View;

public interface AttachScrollable {
  public void attachScrollable(View scrollable);
}
