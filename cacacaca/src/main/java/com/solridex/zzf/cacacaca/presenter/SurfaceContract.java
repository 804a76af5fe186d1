/*
 * Callbacks a serial screen implements to receive port state, received or echoed data, error codes
 * and the detected baud rate.
 */
package com.solridex.zzf.cacacaca.presenter;

import com.solridex.zzf.cacacaca.bean.RawData;

public interface SurfaceContract {

    interface ISerialView {

        void onSerialOpen(boolean open);

        void onSerialData(RawData rawData);

        void onSerialError(Integer error);

        void onSerialBaudRate(Integer baudRate);

    }

}
