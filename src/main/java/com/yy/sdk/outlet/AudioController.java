/*
 * Declares the audio side of a call as a contract covering volume, speaker, muting of recorder and
 * player, Bluetooth handling, pause and resume driven by the server, and link statistics.
 * Call.getAudioController returns an implementation.
 */
package com.yy.sdk.outlet;

public interface AudioController {
    public int adjustSystemVol(boolean raise, boolean showUi);

    public void changeSystemVol(int volume);

    public void disableAudioSpeaker();

    public void enableAudioSpeaker();

    public int getAudioRTT(boolean detailed);

    /**
     * Fills the caller's builder instead of returning a string.
     */
    public void getAudioStatusInfo(StringBuilder out);

    public int getLossRate();

    public int getNetworkAudioTraffic();

    public boolean isBluetoothManagementEnabled();

    public boolean isRecorderMuted();

    public void muteAudio();

    public void mutePlayer();

    public void notifyBluetoothScoOn(boolean on);

    public void pauseAudioFromServer();

    public void pauseMediaFromServer();

    public void resumeAudioFromServer();

    public void resumeMediaFromServer();

    public void setBluetoothManagementEnabled(boolean enabled);

    public boolean setVolLevel(int level);

    public void unmuteAudio();

    public void unmutePlayer();
}
