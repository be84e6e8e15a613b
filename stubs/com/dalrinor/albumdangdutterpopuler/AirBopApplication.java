// Stand-in for the push-notification SDK's application base class: a plain Application.
package com.dalrinor.albumdangdutterpopuler;

import android.app.Application;

public class AirBopApplication extends Application {
}
