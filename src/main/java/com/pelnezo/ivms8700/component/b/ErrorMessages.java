/*
 * Turns numeric error codes into localized message strings and keeps one error code per thread.
 * The lazily created singleton captures the application context when it is built, so getInstance
 * must first run after the application object exists. Callers set a code on the failing thread,
 * read it back on that same thread and pass it to getErrorMessage.
 */
package com.pelnezo.ivms8700.component.b;

import android.content.Context;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;

public class ErrorMessages {

  private static ErrorMessages instance = null;

  private ErrorMessages() {
  }

  public static synchronized ErrorMessages getInstance() {
    if (instance == null) {
      instance = new ErrorMessages();
    }
    return instance;
  }

  /**
   * Per-thread storage, so a code set on one thread is never seen by another.
   */
  private ThreadLocal<Integer> errorCode = new ThreadLocal<Integer>();
  private Context context = MyApplication.getInstance();

  public void setErrorCode(int code) {
    errorCode.set(code);
  }

  public int getErrorCode() {
    Integer code = errorCode.get();
    // A thread that never set a code reads 0.
    if (code == null) {
      return 0;
    }
    return code;
  }

  public String getErrorMessage(int code) {
    String msg = "";
    // Several codes share one string. Any unlisted code, such as 1234, yields the kErrorCode text
    // followed by ": 1234".
    switch (code) {
      case 5600:
      case 99991:
        msg = context.getString(R.string.kErrorNetworkNotReachable);
        break;
      case 5300:
        msg = context.getString(R.string.kErrorPlaybackNoRecording);
        break;
      case 5301:
        msg = context.getString(R.string.kErrorPlaybackException);
        break;
      case 5302:
        msg = context.getString(R.string.kErrorPlaybackException);
        break;
      case 5609:
        msg = context.getString(R.string.kErrorGetNetDataFail);
        break;
      case 5500:
        msg = context.getString(R.string.kErrorStartRecordFail);
        break;
      case 5501:
        msg = context.getString(R.string.kExternalStoragyInsufficientSpace);
        break;
      case 5503:
        msg = context.getString(R.string.kCreateFileFialed);
        break;
      case 8000:
        msg = context.getString(R.string.kErrorPlaybackException);
        break;
      case 5610:
        msg = context.getString(R.string.kNotSupportSmallEagle);
        break;
      case 99999:
        msg = context.getString(R.string.kServerError);
        break;
      default:
        msg = context.getString(R.string.kErrorCode) + ": " + code;
    }
    return msg;
  }

}
