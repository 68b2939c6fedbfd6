/*
 * Runs blocking HTTP requests and decodes their results for callers that need an answer straight
 * away. Because a SyncHttpClient calls its handler before get or post returns, each method lets
 * the handler write a shared static field and then returns that field. send keeps the text
 * response in responseStr and passes successful bodies through convertToString; download writes
 * the bytes to a file and reports the outcome through isLoad. encrypt_data is a separate
 * character-substitution helper.
 */
package bnw.project.wallpaper.util;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.FileOutputStream;

public class HTTPConnector {

    /**
     * Holds the last result of send; a failure sets it to an empty string.
     */
    public static String responseStr;
    public static boolean isLoad = false;

    /**
     * A non-null params makes the request a POST with those parameters; null makes it a GET.
     */
    public static String send(String url, RequestParams params){

        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(30);

        if(params != null){
            client.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    responseStr = "";
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Builds the text with the platform default charset before the body is
                    // extracted.
                    String str = new String(responseBody);
                    responseStr = convertToString(str);
                }
            });
        }
        else{
            client.get(url, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    responseStr = "";
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String str = new String(responseBody);
                    responseStr = convertToString(str);
                }
            });
        }

        // Read only after the blocking call has finished, so it holds this request's outcome.
        return responseStr;
    }

   public static boolean download(String url, final String destinationPath){
        // Reset first so that a success from an earlier call cannot be returned for this one.
        isLoad = false;
        // The regex ".*" matches every content type, so the handler accepts any response as
        // binary.
        String[] allowedTypes = new String[] { ".*" };
        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(30);
        client.get(url, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                // try-with-resources closes the stream even if the write throws.
                try (FileOutputStream outPut = new FileOutputStream(destinationPath)) {
                    outPut.write(binaryData);
                    isLoad = true;
                }
                catch (Exception e){
                    // An error while writing counts as a failed download, not as an exception for
                    // the caller.
                    e.printStackTrace();
                    isLoad = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                isLoad = false;
            }
        });

        return isLoad;
    }

    // Substitutes each character of the input by the character at the same position in the value table
    public static String encrypt_data(String original) {

        String key = "+:-._@%0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        String value = "Q1Wq2dE3w4R5fT.6e7g8Y9Uh0IrjO+Pkt:lASzDyxFGcuvH@bJiKLnZ%omX-CpVa_BNsM";

        StringBuilder output = new StringBuilder();

        // Every character of original must occur in key, because the index found in key is then
        // used to read value.
        for (int i = 0; i < original.length(); i++) {
            output.append(value.charAt(key.indexOf(original.charAt(i))));
        }
        return output.toString();
    }

    // Returns the trimmed content between <body> and </body> if both are present, otherwise the trimmed input
    public static String convertToString(String str)
    {
        if(str == null)
            return "";

        String result = "";
        int startIndex = str.indexOf("<body>");
        int endIndex = str.indexOf("</body>");

        // Example: for "<html><body> hi </body>", "<body>" starts at 6, so the text runs from
        // index 12 to the "</body>" at 16 and trims to "hi".
        if((startIndex !=-1) && (endIndex !=-1)){
            result = str.substring(startIndex+6, endIndex).trim();
        }
        else {
            result = str.trim();
       }

        return result;
    }
}
