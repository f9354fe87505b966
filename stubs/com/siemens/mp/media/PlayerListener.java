/* Stand-in for the Siemens media API's PlayerListener, which no registry serves. */
package com.siemens.mp.media;

public interface PlayerListener {
    void playerUpdate(Player player, String event, Object eventData);
}
