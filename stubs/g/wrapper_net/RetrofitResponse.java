package g.wrapper_net;

/** Stand-in for the game SDK host's network response: HTTP status and the parsed body. */
public class RetrofitResponse<T> {
    private final int code;
    private final T body;

    public RetrofitResponse(int code, T body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }
}
