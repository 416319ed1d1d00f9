// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): the client
// that Play services APIs are called through. It keeps the context and the APIs it was built with;
// the APIs here (LocationServices.SettingsApi) read the device directly, so there is no service
// to connect to.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

    private final Context context;
    private final List<Api> apis;

    private GoogleApiClient(Context context, List<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        // Nothing to connect to: the APIs answer from the device's own services.
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, new ArrayList<>(apis));
        }
    }
}
