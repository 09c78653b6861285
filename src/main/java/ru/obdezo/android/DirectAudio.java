/*
 * Switches device audio into communication mode for a call, restores it afterwards, and exposes
 * output routes as JSON along with a way to pick one. active(true) saves the current mode, the
 * speakerphone state and, on Android 12+, the communication device before entering
 * MODE_IN_COMMUNICATION; active(false) restores them. routes and select do anything only while
 * active, and all three methods share the instance lock.
 */
package ru.obdezo.android;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectAudio {
    private final AudioManager audio;
    /**
     * These three fields are captured on activation and read back only on deactivation.
     */
    private int previousMode;
    private boolean previousSpeaker;
    private AudioDeviceInfo previousDevice;
    private boolean active;
    DirectAudio(Context context) { audio = context.getSystemService(AudioManager.class); }
    synchronized void active(boolean enabled) {
        // Repeating the current state does nothing, so a second enable cannot overwrite the saved
        // state with the call's own mode.
        if (enabled == active) return;
        if (enabled) {
            previousMode = audio.getMode();
            previousSpeaker = audio.isSpeakerphoneOn();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                previousDevice = audio.getCommunicationDevice();
            }
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            active = true;
        } else {
            // The saved device is restored only when the earlier mode was also communication and
            // that device is still available; otherwise the routing is just cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audio.clearCommunicationDevice();
                if (previousMode == AudioManager.MODE_IN_COMMUNICATION && previousDevice != null
                    && audio.getAvailableCommunicationDevices().contains(previousDevice)) audio.setCommunicationDevice(previousDevice);
            } else {
                audio.setSpeakerphoneOn(previousSpeaker);
            }
            audio.setMode(previousMode);
            active = false;
        }
    }
    /**
     * Returns "[]" when inactive. On Android 12+ each entry holds the device id as a string, a
     * label (fixed labels for the earpiece and the speaker, the product name for other devices)
     * and whether it is selected. Older versions list the fixed entries "auto" and "speaker". On
     * an exception, the entries built so far are returned.
     */
    synchronized String routes() {
        JSONArray output = new JSONArray();
        if (!active) return output.toString();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo selected = audio.getCommunicationDevice();
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    String label;
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) label = "Телефон";
                    else if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) label = "Динамик";
                    else label = device.getProductName().toString();
                    output.put(new JSONObject().put("id", String.valueOf(device.getId())).put("label", label)
                        .put("selected", selected != null && selected.getId() == device.getId()));
                }
            } else {
                output.put(new JSONObject().put("id", "auto").put("label", "Телефон / наушники").put("selected", !audio.isSpeakerphoneOn()));
                output.put(new JSONObject().put("id", "speaker").put("label", "Динамик").put("selected", audio.isSpeakerphoneOn()));
            }
        } catch (Exception ignored) {}
        return output.toString();
    }
    /**
     * Takes an id from routes. On Android 12+ it returns the result of setCommunicationDevice, or
     * false for an unknown id; on older versions "auto" turns the speakerphone off and "speaker"
     * turns it on.
     */
    synchronized boolean select(String identifier) {
        if (!active) return false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    if (String.valueOf(device.getId()).equals(identifier)) return audio.setCommunicationDevice(device);
                }
                return false;
            }
            if ("auto".equals(identifier) || "speaker".equals(identifier)) {
                audio.setSpeakerphoneOn("speaker".equals(identifier));
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
