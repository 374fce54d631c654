/*
 * Reads a JSON request file named by the first argument, starts a Spring context that scans
 * com.ai.bmg.bcof.cmpt, and indexes every IServiceInvoker bean by getKey(). It then passes the
 * request's domainServiceCode, info, busiParam and sysParam to the invoker named by the request's
 * key and prints the result as JSON to standard output. The context closes whether the call
 * returns or throws.
 */
package com.ai.bmg.bcof.engine;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 启动：读取请求文件，按key找到服务调用器并调用，输出返回的JSON
 */
public class EngineMain
{
    @SuppressWarnings("rawtypes")
    public static void main(String[] args) throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        Map request = mapper.readValue(new File(args[0]), Map.class);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.ai.bmg.bcof.cmpt"))
        {
            // 按key登记所有服务调用器
            Map<String, IServiceInvoker> invokers = new HashMap<>();
            for (IServiceInvoker invoker : context.getBeansOfType(IServiceInvoker.class).values())
            {
                // Beans that share a key overwrite each other, so only one of them stays
                // registered.
                invokers.put(invoker.getKey(), invoker);
            }
            DomainInterfaceModel info = mapper.convertValue(request.get("info"), DomainInterfaceModel.class);
            Object result = invokers.get(request.get("key")).invokeService((String) request.get("domainServiceCode"), info,
                    (Map) request.get("busiParam"), (Map) request.get("sysParam"));
            System.out.println(mapper.writeValueAsString(result));
        }
    }
}
