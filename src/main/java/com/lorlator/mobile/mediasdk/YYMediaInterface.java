package com.lorlator.mobile.mediasdk;

import com.lorlator.mobile.audio.statistics.CPUMemoryStatistics;

/**
 * What YYMediaJniProxy needs from the media object it serves: a way to post events to the app's
 * listeners, and the process statistics the engine asks for.
 */
public abstract class YYMediaInterface {

    /**
     * Posts event cmd (MediaMessageHandler.MSG_OF_*) with its arguments to the listeners.
     */
    public abstract void sendMediaMessage(int cmd, Object... args);

    public abstract CPUMemoryStatistics getStatistics();
}
