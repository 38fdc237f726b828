/*
 * Holds the host given when AlmightyCore initializes a support process.
 */
package com.valdanor.almighty.core.process;

import com.valdanor.almighty.platform.AlmightyHost;

public class ProcessBridge {

    private final AlmightyHost host;

    public ProcessBridge(AlmightyHost host) {
        this.host = host;
    }

}
