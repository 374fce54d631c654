/*
 * Calls a REST endpoint described by a DomainInterfaceModel and returns its decoded response body.
 * invokeService builds the URL from the model and fills {name} placeholders, found by
 * findVarsFromUrl, from the business parameters and then the system parameters. It picks a request
 * body from the declared method parameters and sends the call through a fresh RestTemplate with
 * the model's HTTP verb. The system parameters travel as an encoded JSON header. A 200 reply is
 * returned unless its body holds a nonzero rtnCode or returnCode; any other outcome raises an
 * exception.
 */
package com.ai.bmg.bcof.cmpt.service.restjson;

import com.ai.bmg.bcof.engine.api.service.DomainInterfaceModel;
import com.ai.bmg.bcof.engine.api.service.IServiceInvoker;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class ServiceRestjsonInvoker implements IServiceInvoker
{
    /**
     * Returns the fixed key "Rest" under which this invoker identifies itself.
     */
    @Override
    public String getKey()
    {
        return "Rest";
    }
    
    @Override
    @SuppressWarnings({ "unchecked", "rawtypes", "unused" })
    public Object invokeService(String domainServiceCode, DomainInterfaceModel info, Map busiParam, Map sysParam) throws Exception
    {
        String restType = info.getRestType();
        String httpIpPort = info.getHttpIpPort();
        String controllerPath = info.getControllerPath();
        String methodPath = info.getMethodPath();
        
        String methodParameters = info.getMethodParameters();
        
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(httpIpPort);
        if (null != controllerPath) pathBuilder.append(controllerPath);
        pathBuilder.append("/").append(methodPath);
        String url = pathBuilder.toString();
        
        Map<String, Object> paramMap = new HashMap<>();
        // 对url参数的替换检查
        List<String> urlVars = findVarsFromUrl(url);
        // Business parameters win over system parameters. A placeholder with no value in either
        // map stays in the URL as written.
        for (String urlVar : urlVars)
        {
            Object varValue = busiParam.get(urlVar);
            if (null == varValue) varValue = sysParam.get(urlVar);
            if (null != varValue) url = StringUtils.replace(url, "{" + urlVar + "}", String.valueOf(varValue));
        }
        // 获取请求的参数
        Object requestBodyParam = null;
        if (null != methodParameters && !methodParameters.trim().isEmpty())
        {
            // Each comma-separated entry is read as a type and a name separated by a space, like
            // "String id, Order order"; the second token is taken as the name.
            String[] paramPairs = StringUtils.split(methodParameters, ",");
            for (String param : paramPairs)
            {
                // 获得每一个参数对
                String[] paramPair = StringUtils.split(param, " ");
                String paramName = paramPair[1];
                if (null != paramName)
                {
                    paramName = paramName.trim();
                    // 首先从业务参数中去查找，再到系统参数中去查找
                    Object paramValue = busiParam.get(paramName);
                    if (null == paramValue) paramValue = sysParam.get(paramName);
                    // 如果在url中，则无需处理，否则要放在请求实体中
                    if(!urlVars.contains(paramName)) requestBodyParam = paramValue;
                    // Every listed parameter goes into paramMap, but only one body is sent. With
                    // "String id, Order order" and {id} in the URL, order becomes the body; if
                    // several names are absent from the URL, the last one listed wins.
                    paramMap.put(paramName, paramValue);
                }
            }
        }
        // 新建了一个Rest Template的客户端RestTemplate
        RestTemplate restTemplate = new RestTemplate();
        // The form and JSON converters are appended after RestTemplate's default converters. This
        // JSON converter also accepts text/plain and text/html replies, so those are read as JSON
        // too.
        FormHttpMessageConverter formConverter = new FormHttpMessageConverter();
        MappingJackson2HttpMessageConverter jsonMessageConverter = new MappingJackson2HttpMessageConverter();
        List<MediaType> supportedMediaTypes = new ArrayList<>();
        supportedMediaTypes.add(new MediaType("text", "plain"));
        jsonMessageConverter.setDefaultCharset(StandardCharsets.UTF_8);
        supportedMediaTypes.add(new MediaType("text", "html"));
        supportedMediaTypes.add(new MediaType("application", "json"));
        jsonMessageConverter.setSupportedMediaTypes(supportedMediaTypes);
        restTemplate.getMessageConverters().addAll(Arrays.asList(formConverter, jsonMessageConverter));
        // RequestHeader
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON_UTF8));
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        // 设置系统参数
        ObjectMapper mapper = new ObjectMapper();
        // System parameters are sent as a header, so the JSON is URL-encoded in UTF-8 to turn
        // quotes, braces and non-ASCII text into header-safe characters.
        String sysParamString = mapper.writeValueAsString(sysParam);
        sysParamString = URLEncoder.encode(sysParamString, "UTF-8"); //转码
        headers.add("sysParam", sysParamString);
        // RestFul服务请求实体
        HttpEntity<Object> requestEntity = new HttpEntity<Object>(requestBodyParam, headers);
        // 定义接收客户端访问之后的返回值类型
        ResponseEntity<Object> resp = null;
        // The verb is matched case-insensitively. A restType that matches none of the four verbs
        // leaves resp null, which ends in the exception below.
        if (restType.equalsIgnoreCase(HttpMethod.POST.name()))
        {
            resp = restTemplate.exchange(url, HttpMethod.POST, requestEntity, Object.class);
        }
        else if (restType.equalsIgnoreCase(HttpMethod.GET.name()))
        {
            // GET sends the headers without a body; paramMap fills any {name} still left in the url.
            resp = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<Object>(headers), Object.class, paramMap);
        }
        else if (restType.equalsIgnoreCase(HttpMethod.PUT.name()))
        {
            resp = restTemplate.exchange(url, HttpMethod.PUT, requestEntity, Object.class);
        }
        else if (restType.equalsIgnoreCase(HttpMethod.DELETE.name()))
        {
            resp = restTemplate.exchange(url, HttpMethod.DELETE, requestEntity, Object.class);
        }
        // Only status 200 counts as success; another 2xx status such as 201 also goes to the
        // exception branch.
        if (null != resp && resp.getStatusCode().equals(HttpStatus.OK))
        {
            Object body = resp.getBody();
            // A JSON object read into Object arrives as a LinkedHashMap; rtnCode is checked first,
            // then returnCode, as text or number, and any value other than "0" is a failure.
            if(body instanceof LinkedHashMap) {
                String resultCode = ObjectUtils.toString(((LinkedHashMap) body).get("rtnCode"), null);
                if(null == resultCode){
                    resultCode = ObjectUtils.toString(((LinkedHashMap) body).get("returnCode"), null);
                }
                if(null != resultCode && !resultCode.equals("0")) throw new Exception("restFul服务执行结果不正确。具体信息为:\n" + resp.getBody());
            }
            return resp.getBody();
        }
        else
        {
            throw new Exception("restFul服务执行结果不正确。具体信息为:\n" + (null == resp ? "resp为null！" : resp.getBody()));
        }
    }
    
    /**
     * Collects placeholder names in order of appearance, duplicates included, with the braces
     * stripped. "/a/{x}/b/{y}" gives [x, y], and a URL without braces gives an empty list.
     */
    private List<String> findVarsFromUrl(String url) {
        List<String> varList = new ArrayList<>();
        // Each match runs from an opening brace to the last closing brace before the next opening
        // brace, so "{a}/{b}" yields "{a}" and "{b}", while "{a}x}" yields "{a}x}" as one match.
        Pattern pattern = Pattern.compile("\\{[^\\{]*\\}");
        Matcher matcher = pattern.matcher(url);
        while(matcher.find()) 
        {
            String varName = matcher.group();
            varName = StringUtils.replace(varName, "{", "");
            varName = StringUtils.replace(varName, "}", "");
            varList.add(varName);
        }
        return varList;
    }
    
}
