package com.melnelix.chatgptd.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Runs in target/. The key is cached for the process, so all tests share one openai.key. */
@SpringBootTest
@AutoConfigureMockMvc
class ReqControllerTest {

    static final String KEY = "test-key";
    static final String HEADER = "========== \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ==========\n";

    @Autowired
    MockMvc mvc;
    @Autowired
    ReqController controller;

    @BeforeAll
    static void writeKey() throws Exception {
        Files.writeString(Path.of("openai.key"), KEY + "\nnot the key\n");
    }

    @AfterAll
    static void stopStubs() {
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts stubs/CompletionsStub.java as the README does and waits until it listens. */
    static String stub(String key) throws Exception {
        int port = freePort();
        Process stub = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "../stubs/CompletionsStub.java", String.valueOf(port), key).start();
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        return "http://localhost:" + port + "/v1/completions";
    }

    String ask(String url, String req) throws Exception {
        ReflectionTestUtils.setField(controller, "openaiUrl", url);
        MockHttpServletRequestBuilder request = post("/chatgpt/req");
        if (req != null) {
            request.param("req", req);
        }
        return mvc.perform(request).andReturn().getResponse().getContentAsString();
    }

    static String log() throws Exception {
        Path log = Path.of("log.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    @Test
    void askAnswersTheServiceTextAndLogsIt() throws Exception {
        String req = "说 \"你好\"\nhi";
        String before = log();
        assertEquals("\n\n" + req, ask(stub(KEY), req));
        assertTrue(log().substring(before.length()).matches(HEADER + req + "\n\n\n" + req + "\n\n\n"));
    }

    @Test
    void emptyOrMissingReqAnswersWithoutCallOrLog() throws Exception {
        String before = log();
        assertEquals("哑巴了吗 兄弟", ask(null, ""));
        assertEquals("哑巴了吗 兄弟", ask(null, null));
        assertEquals(before, log());
    }

    @Test
    void refusalAnswersFailureWithItsCode() throws Exception {
        String answer = ask(stub("another-key"), "hello");
        assertTrue(answer.startsWith("chatgpt请求失败 ") && answer.contains("code=401"), answer);
    }

    @Test
    void unreachableServiceAnswersException() throws Exception {
        String answer = ask("http://localhost:" + freePort() + "/v1/completions", "hello");
        assertTrue(answer.startsWith("异常了: "), answer);
    }

    @Test
    void writeLogAppendsOneBlockPerCall() throws Exception {
        String before = log();
        ReqController.writeLog("q1", "a1");
        ReqController.writeLog("q2", "a2");
        assertTrue(log().startsWith(before));
        assertTrue(log().substring(before.length()).matches(HEADER + "q1\na1\n\n\n" + HEADER + "q2\na2\n\n\n"));
    }
}
