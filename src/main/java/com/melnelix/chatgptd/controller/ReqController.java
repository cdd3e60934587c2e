/*
 * Serves POST /chatgpt/req: hello checks the req parameter, req sends it as a prompt to a
 * completions endpoint over OkHttp and returns the first choice's text, and writeLog appends the
 * prompt and reply to log.log. The API key sits in a static field shared by every request and
 * every instance. It is loaded lazily on the first call, from openai.key or else DEFAULT_API_KEY.
 * Failures in req come back as plain message text in the response body rather than as exceptions,
 * so they are logged like normal answers.
 */
package com.melnelix.chatgptd.controller;

import com.google.gson.Gson;
import com.melnelix.chatgptd.entity.ResEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/chatgpt")
public class ReqController {

    private static String API_KEY;

    private static final String DEFAULT_API_KEY = "YOUR_OPENAI_API_KEY";

    @Value("${openai.url:https://api.openai.com/v1/completions}")
    private String openaiUrl;

    @PostMapping("/req")
    public String hello(String req) {
        // A null or empty parameter gets a fixed reply and skips both the API call and the log.
        if(Objects.isNull(req) || req.length()==0){
            return "哑巴了吗 兄弟";
        }
        // Logging runs after the call, so error text returned by req is logged too.
        String ans = req(req);
        writeLog(req, ans);
        return ans;
    }


    public String req(String prompt) {
        try {
            // 定义API端点和请求体
            String url = openaiUrl;
            // The file is read only while the static key is unset, so edits to openai.key are not
            // picked up once a key has been stored.
            if (API_KEY == null ) {
                File file = new File("openai.key");
                if (file.exists()) {
                    FileReader reader = new FileReader(file);
                    BufferedReader in = new BufferedReader(reader);
                    String s = in.readLine();
                    // Only the first line counts; a blank line is ignored, and a non-blank line is
                    // stored untrimmed, spaces included.
                    if (s != null && s.trim().length() > 0) {
                        API_KEY = s;
                    }
                    reader.close();
                    in.close();
                }
            }
            // Storing the default here means later calls never look at openai.key again.
            if (API_KEY == null) {
                API_KEY = DEFAULT_API_KEY;
            }

            // 创建OkHttpClient实例
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).writeTimeout(180, TimeUnit.SECONDS).readTimeout(180, TimeUnit.SECONDS).build();

            // 定义请求主体
            MediaType mediaType = MediaType.parse("application/json");
            // Gson turns the prompt into a quoted, escaped JSON string, so a prompt such as a"b
            // becomes "a\"b" and cannot break the hand-built body.
            RequestBody body = RequestBody.create("{\"prompt\": " + new Gson().toJson(prompt) + ",\"max_tokens\": 3200,\"temperature\": 0.9,\"best_of\": 3,\"model\": \"text-davinci-003\"}", mediaType);

            // 创建请求
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + API_KEY)
                    .url(url)
                    .post(body)
                    .build();

            // 发送请求并获取响应
            Response response = client.newCall(request).execute();

            // 检查响应状态码
            if (!response.isSuccessful()) {
                response.close();
                // The response is closed before this; its string form is appended to the error
                // text.
                return "chatgpt请求失败 " + response;
            }
            if (response.body() == null) {
                return "chatgpt响应内容空";
            }
            // string() reads the whole body into memory.
            String s = Objects.requireNonNull(response.body()).string();
            ResEntity res = new Gson().fromJson(s,ResEntity.class);
            // Only the first choice is used; an empty choices list throws here and the catch turns
            // that into error text.
            return res.choices.get(0).text;
        } catch (Exception e) {
            e.printStackTrace();
            return "异常了: " + e.getMessage();
        }
    }

    /**
     * Appends to log.log in the working directory, creating the file if it is absent; each entry
     * is a timestamp banner, the request, the reply, and blank lines.
     */
    public static void writeLog(String req, String res) {
        try {
            File file = new File("log.log");
            FileWriter fw = new FileWriter(file, true);
            StringBuilder sbr = new StringBuilder();
            // Uses the server's default time zone.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            sbr
                    .append("========== ")
                    .append(date)
                    .append(" ==========")
                    .append("\n")
                    .append(req)
                    .append("\n")
                    .append(res)
                    .append("\n")
                    .append("\n")
                    .append("\n");
            fw.write(sbr.toString());
            fw.close();
        } catch (IOException e) {
            // A logging failure is only printed, so hello still returns the answer.
            e.printStackTrace();
        }
    }


}
