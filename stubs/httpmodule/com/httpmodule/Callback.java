// Stand-in for the outside HTTP client library that the SDK imports (com.httpmodule): receives the result of a Call.
package com.httpmodule;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, FenneraResponse response);
}
