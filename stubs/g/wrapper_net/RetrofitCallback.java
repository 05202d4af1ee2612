package g.wrapper_net;

import com.bytedance.retrofit2.Call;

/** Stand-in for the game SDK host's network callback, called on the main looper. */
public interface RetrofitCallback<T> {
    void onResponse(Call<T> call, RetrofitResponse<T> response);

    void onFailure(Call<T> call, Throwable t);
}
