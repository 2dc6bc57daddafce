/*
 * Groups three callback interfaces: an OK/cancel pair, a success/failure pair for requests, and a
 * single finished notification.
 */
package com.obroria.common;

public class WRCallBack {

    public interface OnOKCancelCallBack {
        public void onOK();

        public void onCancel();
    }

    public interface OnRequestFinished {
        void onSuccess(Object result);

        void onFailed(String info);
    }

    public interface OnFinished {
        void OnFinished(Object o);
    }
}
