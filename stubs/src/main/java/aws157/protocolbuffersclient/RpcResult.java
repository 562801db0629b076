/*
 * Stand-in for the RpcResult of the separate protocol buffers RPC client library, which cannot be
 * had. It holds only the members that this library calls.
 */
package aws157.protocolbuffersclient;

import com.google.protobuf.RpcCallback;

/**
 * Keeps the response that the channel hands to the callback.
 */
public class RpcResult<T> implements RpcCallback<T> {

    private T message;

    @Override
    public void run(T message) {
        this.message = message;
    }

    public T getMessage() {
        return message;
    }
}
