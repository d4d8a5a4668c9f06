/*
 * Progress and result callbacks of a firmware update: percent and step, errors, write speed and
 * completion.
 */
package com.OBVANIA.Bluetooth.Temperature.Listener;

public interface IOTAService {
    void OnProgress(int progressPercent, int step);

    void OnError(int errorCode);

    void OnComplete(boolean isSuccess);

    void OnWriteSpeed(double kbPerSecond);

    void OnWriteProgress(int current, int total);
}
