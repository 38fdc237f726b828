/*
 * Extends AlmightyCallback with an onComplete notification.
 */
package com.valdanor.almighty.bean;

public interface AiCallback<T> extends AlmightyCallback<T> {
    void onComplete();
}
