/*
 * Builds and sends a multipart/form-data POST. Text and file fields are queued in call order. post
 * runs the upload on a new thread, writing each field as one part through writeStringData or
 * writeFileData and then a closing boundary. The caller gets no result: the response code and
 * errors only reach the logs.
 */
package com.mimeria.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Multipart/form 형식의 Request 를 보내기 위한 클래스
 * 이미지나 텍스트를 멀티로 보내는데 사용 , 기존의 파라메터 형식으로 전송방식과는 다름
 *
 */
public class MultipartURLRequest {

    static String twoHyphens = "--";
    /**
     * The same boundary goes into the Content-Type header and every part delimiter, so no part's
     * content may contain this string.
     */
    static String boundary = "*****c*h*a*os*p*a*c*e*****";
    static String CRLF = "\r\n";
    final String TAG = "MultipartURLRequest : ";

    /**
     * Parts are sent in the order they were added.
     */
    private ArrayList<FormData> formDatas;
    private class FormData {
        public String mKey;
        public String mValue;
        public String mType;
        public byte[] mValueData;

        /**
         * Text constructor: mType stays null, which marks the entry as a text part.
         */
        FormData(String key, String value) {
            mKey = key;
            mValue = value;
        }

        /**
         * If contentType is empty, innerPost treats this entry as text and sends fileName as the
         * value, dropping the bytes.
         */
        FormData(String key, String fileName, String type, byte[] byteData) {
            mKey = key;
            mValue = fileName;
            mType = type;
            mValueData = byteData;
        }
    }

    public MultipartURLRequest() {
        formDatas = new ArrayList<FormData>();
    }

    public void addStringData(String key, String value)
    {
        formDatas.add(new FormData(key, value));
    }

    public void addFileData(String key, String fileName, String contentType, byte[] dataBytes)
    {
        formDatas.add(new FormData(key, fileName, contentType, dataBytes));
    }


    /**
     * Returns at once; the upload runs on its own thread and reads formDatas there.
     */
    public void post(final String url)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                innerPost(url);
            }
        }).start();
    }

    private void innerPost(String urlString)
    {
        HttpURLConnection conn = null;
        try {
            // open a URL connection
            URL url = new URL(urlString);
            conn = (HttpURLConnection)url.openConnection();

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);		// don't use a cached copy.

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The server splits the body on this boundary, so it must match what the write methods
            // emit.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            conn.connect();

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            for (FormData data : formDatas) {
                // 문자열 데이터는 타입이 없다
                if (data.mType == null || data.mType.isEmpty())
                    writeStringData(dos, data.mKey, data.mValue);
                else
                    writeFileData(dos, data.mKey, data.mValue, data.mType, data.mValueData);
            }

            // The closing delimiter is "--" + boundary + "--", which tells the server no more
            // parts follow.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);	// finish FormData: Write the end of the field boundary

            CPLogger.log("data-", dos.toString());

            dos.flush();
            dos.close();

            // getResponseCode waits for the server's reply after the body has been sent.
            int serverResponseCode = conn.getResponseCode();
            CPLogger.log(TAG+"전송 완료", ""+serverResponseCode);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private void writeStringData(DataOutputStream dos, String key, String value)
    {
        try {
            // For key "title" and value "hello" this writes "--" + boundary, the
            // Content-Disposition line, a blank line, then "hello" and CRLF.
            dos.writeBytes(twoHyphens + boundary + CRLF);
            dos.writeBytes("Content-Disposition:form-data; name=\"" + key + "\"" + CRLF);
            dos.writeBytes(CRLF); // 1 blank line

            dos.writeBytes(value);
            dos.writeBytes(CRLF);
        } catch (Exception e) {
            CPLogger.log(TAG+"writeData-Error", e.toString());
        }
    }

    private void writeFileData(DataOutputStream dos, String key,  String fileName, String type, byte[] dataBytes)
    {
        try {
            dos.writeBytes(twoHyphens + boundary + CRLF);
            dos.writeBytes("Content-Disposition: form-data; name=\"" + key
                    + "\"; filename=\"" + fileName + "\""  + CRLF);

            // Each file part declares its own content type, such as image/jpeg.
            dos.writeBytes("Content-Type: " + type + CRLF);
            dos.writeBytes(CRLF);
            // Raw bytes are written unchanged between the blank line and the trailing CRLF.
            dos.write(dataBytes);
            dos.writeBytes(CRLF);
        } catch (Exception e) {
            CPLogger.log(TAG+"writeFileData-Error", e.toString());
        }
    }
}
