/*
 * Stand-in for the HttpRpcController of the separate protocol buffers RPC client library, which
 * cannot be had. It holds only the members that this library and HttpRpcChannel call.
 */
package aws157.protocolbuffersclient;

import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcController;

/**
 * Records whether the last call through HttpRpcChannel failed, and why. Cancelling is not offered.
 */
public class HttpRpcController implements RpcController {

    private String errorText;

    public static HttpRpcController newController() {
        return new HttpRpcController();
    }

    @Override
    public void reset() {
        errorText = null;
    }

    @Override
    public boolean failed() {
        return errorText != null;
    }

    @Override
    public String errorText() {
        return errorText;
    }

    @Override
    public void startCancel() {
    }

    @Override
    public void setFailed(String reason) {
        errorText = reason;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void notifyOnCancel(RpcCallback<Object> callback) {
    }
}
