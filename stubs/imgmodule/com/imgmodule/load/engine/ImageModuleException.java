// Stand-in for the outside image loading library that the SDK imports (com.imgmodule): why an image request failed.
package com.imgmodule.load.engine;

public class ImageModuleException extends Exception {
    public ImageModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
