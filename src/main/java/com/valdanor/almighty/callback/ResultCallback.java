/*
 * Callback that receives a single AlmightyEvent as its result.
 */
package com.valdanor.almighty.callback;

import com.valdanor.almighty.event.model.AlmightyEvent;

public interface ResultCallback {

  void onResult(AlmightyEvent eventName);
}
