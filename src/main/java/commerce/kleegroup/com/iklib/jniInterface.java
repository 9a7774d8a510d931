/*
 * Declares the Java side of the native library loaded as "iKlib"; every method is static and
 * native, so the Java class holds no logic or state of its own. Native resources are passed as
 * long handles: a call such as K_Query_Create or K_Record_Create returns one, later calls take it
 * as their first argument, and a matching Delete call takes it last. Two calls take a callback as
 * an Object plus a method name string.
 */
package commerce.kleegroup.com.iklib;

public class jniInterface {
    static { System.loadLibrary("iKlib"); }
    /**
     * The returned handle is what K_Query_Fetch and K_Query_Delete take; keep it until the delete
     * call.
     */
    public static native long K_Query_Create(String sql);
    public static native int K_Query_Fetch(long handle);
    public static native int K_Query_Delete(long handle);
    public static native int K_QueryRecord_Fetch(long handle);
    public static native int K_QueryRecord_Create(long handle, String name);
    public static native int K_QueryRecord_Delete(long handle);
    public static native long K_Statement_Create(String sql);
    /**
     * Returns a value handle that is filled or read by the K_ValueType_ string calls and released
     * with K_ValueType_Delete.
     */
    public static native long K_ValueType_Create(long handle, String name);
    public static native int K_ValueType_SetString(long handle, String value);
    public static native String K_ValueType_GetString(long handle);
    public static native int K_Statement_Execute(long handle);
    public static native int K_ValueType_Delete(long handle);
    public static native int K_Statement_Delete(long handle);
    public static native int K_BeginTransaction();
    public static native int K_Commit();
    public static native int K_Rollback();
    public static native long K_Record_Create(String name);
    public static native int K_Record_BeginUpdate(long handle);
    /**
     * Takes two different handles: the record from K_Record_Create and a value handle from
     * K_ValueType_Create.
     */
    public static native int K_Record_SetColumnValue(long recordHandle, String column, long valueHandle);
    public static native long K_Record_GetColumnValue(long recordHandle, String column);
    public static native int K_Record_EndUpdate(long handle);
    public static native int K_Record_Delete(long handle);
    public static native int K_HttpResponse_GetStatus(long responseHandle);
    public static native String K_HttpResponse_GetHeader(long responseHandle, String headerName);
    /**
     * KleeDisconnected reads the body through this call, then the status, Content-Type and full
     * header block from the same handle, before freeing it with K_HttpResponse_Delete.
     */
    public static native byte[] K_HttpResponse_GetBody(long responseHandle);
    public static native int K_HttpResponse_Delete(long responseHandle);
    public static native String K_HttpResponse_GetFullHeadersString(long responseHandle);
    public static native String K_ExecuteURL_PostXML(String url, String parameters);
    public static native String K_ExecuteURL_GetXML(String url, String parameters);
    public static native int K_GetLastXMLStatus();
    public static native boolean K_IsAutoSyncEnabled();
    public static native boolean K_IsAutoSyncConnected();
    public static native String K_GetVersion();
    public static native String K_GetLastErrorMessage();
    /**
     * The callback travels as an object plus the name of its method as a plain string, so renaming
     * that method on the Java side breaks the link with no compile error.
     */
    public static native int K_InstallDB(String user, String password, Object callback, String callbackMethodName);
    public static native int K_Replicate(Object callback, String callbackMethodName);
    public static native int K_LoginUser(String userId, String password);
    public static native boolean K_IsLogged();
    public static native int K_Logout();
    public static native int K_PrintPDF(String printName, Object context, String printerId);
    public static native int K_SendMail(String host, String sender, String fromName, String subject, String body, Object attachments, String bodyStylesheet);
    public static native String K_GetConfigVariable(String name);
    public static native void K_SetConfigVariable(String name, String value);
    public static native void K_CancelSync();
    public static native String RemapKCScreenUrlToReactRoute(String kcScreenUrl);
    /**
     * Returns a response handle to be read with the K_HttpResponse_ getters and released with
     * K_HttpResponse_Delete.
     */
    public static native long K_ExecuteURL(String url, String method, String headers, String body, String configuration);
    /**
     * The first argument is the library handle that KleeDisconnected passes through unchanged, and
     * the result is a response handle like the one from K_ExecuteURL.
     */
    public static native long K_DispatchOfflineServicesInternal(long httpHandle, String url, String method, String body, String headers);
    public static native long K_DispatchOfflineServicesApiKleeCommerce(long httpHandle, String url, String method, String body, String headers);
}
