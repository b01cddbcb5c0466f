// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): where a loaded image came from.
package com.imgmodule.load;

public enum DataSource {
    REMOTE,
    LOCAL
}
