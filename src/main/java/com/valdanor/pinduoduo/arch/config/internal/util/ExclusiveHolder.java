/*
 * Keeps at most one Claimant in a shared atomic slot. acquire takes the slot when it is empty or
 * the current holder yields, then calls onAcquired. release empties the slot only for the current
 * holder.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import java.util.concurrent.atomic.AtomicReference;

public class ExclusiveHolder {

  private AtomicReference<Claimant> current = new AtomicReference<>();

  public void acquire(Claimant claimant) {
    Claimant curClaimant;
    do {
      curClaimant = current.get();
      if (curClaimant == null || curClaimant.canYieldTo(claimant)) {
        // A failed swap means another thread changed the slot, so the check runs again.
        if (current.compareAndSet(curClaimant, claimant)) {
          break;
        } else {
          continue;
        }
      } else {
        return;
      }
    } while (true);
    claimant.onAcquired(this);
  }

  public void release(Claimant claimant) {
    while (current.get() == claimant) {
      if (current.compareAndSet(claimant, null)) {
        break;
      }
    }
  }

  public interface Claimant {

    void onAcquired(ExclusiveHolder holder);

    boolean canYieldTo(Claimant claimant);

  }
}
