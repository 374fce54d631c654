/*
 * Runs ServiceRestjsonInvoker against an in-process HttpServer on 127.0.0.1. The server's handler
 * copies the latest request's method, URI, body and sysParam header into static fields and replies
 * with the values held in status and answer. Each test sets those two fields, sends a request
 * directly through invoke or through EngineMain, then checks the recorded fields and the returned
 * value. Every test shares these fields, so each assertion sees only the most recent request.
 */
package com.ai.bmg.bcof.cmpt.service.restjson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ai.bmg.bcof.engine.EngineMain;
import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * 对本机的测试服务调用：服务记录收到的请求，按测试给定的状态和JSON应答
 */
class ServiceRestjsonInvokerTest
{
    static final ObjectMapper MAPPER = new ObjectMapper();
    static HttpServer server;
    static String method, path, body, sysParamHeader;
    static int status;
    static String answer;
    
    @BeforeAll
    static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which info reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().toString();
            // The \\A delimiter matches only the start of input, so next() returns the whole body;
            // an empty body leaves hasNext false and yields an empty string.
            Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            body = scanner.hasNext() ? scanner.next() : "";
            sysParamHeader = exchange.getRequestHeaders().getFirst("sysParam");
            // answer must be set before any request reaches the handler, or this line throws.
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }
    
    @AfterAll
    static void stopServer()
    {
        server.stop(0);
    }
    
    static DomainInterfaceModel info(String restType)
    {
        DomainInterfaceModel info = new DomainInterfaceModel();
        info.setRestType(restType);
        info.setHttpIpPort("http://127.0.0.1:" + server.getAddress().getPort());
        info.setControllerPath("/orders");
        info.setMethodPath("{id}/items/{no}");
        info.setMethodParameters("String id, Map item");
        return info;
    }
    
    /**
     * busiParam gives id 7 and item, while sysParam gives id 9, no 3 and userId; the expected path
     * shows that busiParam wins for id.
     */
    static Object invoke(String restType, int answerStatus, String answerJson) throws Exception
    {
        status = answerStatus;
        answer = answerJson;
        Map<String, Object> busiParam = MAPPER.readValue("{\"id\":7,\"item\":{\"name\":\"pen\"}}", Map.class);
        Map<String, Object> sysParam = MAPPER.readValue("{\"id\":9,\"no\":3,\"userId\":\"u1\"}", Map.class);
        return new ServiceRestjsonInvoker().invokeService("order", info(restType), busiParam, sysParam);
    }
    
    @ParameterizedTest
    @ValueSource(strings = { "POST", "PUT", "DELETE" })
    void sendsBodyAndSysParamHeader(String restType) throws Exception
    {
        Object result = invoke(restType, 200, "{\"rtnCode\":\"0\",\"data\":\"ok\"}");
        assertEquals(restType, method);
        // id取自业务参数，no取自系统参数
        assertEquals("/orders/7/items/3", path);
        // Only the value of item forms the body.
        assertEquals(MAPPER.readTree("{\"name\":\"pen\"}"), MAPPER.readTree(body));
        // The header holds all of sysParam as URL-encoded JSON; comparing trees ignores key order.
        assertEquals(MAPPER.readTree("{\"id\":9,\"no\":3,\"userId\":\"u1\"}"), MAPPER.readTree(URLDecoder.decode(sysParamHeader, "UTF-8")));
        // The invoker returns the whole answer as a Map, not just its data.
        assertEquals(MAPPER.readValue(answer, Map.class), result);
    }
    
    @Test
    void getSendsHeaderWithoutBody() throws Exception
    {
        // 数字形式的结果码0同样是成功
        Object result = invoke("get", 200, "{\"rtnCode\":0,\"data\":[1,2]}");
        // A lowercase get still goes out as GET.
        assertEquals("GET", method);
        assertEquals("/orders/7/items/3", path);
        assertEquals("", body);
        // This compares text, so the header keeps sysParam's key order with no spacing.
        assertEquals("{\"id\":9,\"no\":3,\"userId\":\"u1\"}", URLDecoder.decode(sysParamHeader, "UTF-8"));
        assertEquals(MAPPER.readValue(answer, Map.class), result);
    }
    
    @Test
    void failedAnswersThrow()
    {
        // Each of these fails: rtnCode 1, returnCode 2, and status 201 even with rtnCode 0.
        assertThrows(Exception.class, () -> invoke("POST", 200, "{\"rtnCode\":\"1\"}"));
        assertThrows(Exception.class, () -> invoke("POST", 200, "{\"returnCode\":\"2\"}"));
        assertThrows(Exception.class, () -> invoke("POST", 201, "{\"rtnCode\":\"0\"}"));
        // PATCH fails with a message that the response is null.
        Exception e = assertThrows(Exception.class, () -> invoke("PATCH", 200, "{}"));
        assertTrue(e.getMessage().contains("resp为null！"));
    }
    
    @Test
    void startFindsRestInvokerByKey(@TempDir File dir) throws Exception
    {
        status = 200;
        answer = "{\"rtnCode\":\"0\",\"data\":\"ok\"}";
        Map<String, Object> request = new HashMap<>();
        // The test expects Rest to be the key of the invoker that the Spring scan finds.
        request.put("key", "Rest");
        request.put("info", info("POST"));
        request.put("busiParam", MAPPER.readValue("{\"id\":7,\"no\":3,\"item\":{}}", Map.class));
        // sysParam is empty, so id and no both come from busiParam.
        request.put("sysParam", new HashMap<>());
        File file = new File(dir, "request.json");
        MAPPER.writeValue(file, request);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // main prints to System.out, so the stream is swapped for a buffer and restored in
        // finally, even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try
        {
            EngineMain.main(new String[] { file.getPath() });
        }
        finally
        {
            System.setOut(stdout);
        }
        assertEquals("/orders/7/items/3", path);
        assertEquals(MAPPER.readTree(answer), MAPPER.readTree(out.toString("UTF-8")));
    }
}
