/*
 * Plain bean that describes one REST domain interface; Jackson fills it through its setters, as
 * EngineMain does from the request's info object.
 */
package com.ai.bmg.bcof.engine.api.service;

/**
 * 领域服务接口的描述：请求方式、地址和参数
 */
public class DomainInterfaceModel
{
    /**
     * HTTP method name; the tests pass POST, PUT, DELETE and a lowercase get.
     */
    private String restType;
    private String httpIpPort;
    private String controllerPath;
    /**
     * Path that follows the controller path, with {name} placeholders; in the tests
     * {id}/items/{no} becomes /orders/7/items/3.
     */
    private String methodPath;
    private String methodParameters;
    
    public String getRestType()
    {
        return restType;
    }
    
    public void setRestType(String restType)
    {
        this.restType = restType;
    }
    
    public String getHttpIpPort()
    {
        return httpIpPort;
    }
    
    public void setHttpIpPort(String httpIpPort)
    {
        this.httpIpPort = httpIpPort;
    }
    
    public String getControllerPath()
    {
        return controllerPath;
    }
    
    public void setControllerPath(String controllerPath)
    {
        this.controllerPath = controllerPath;
    }
    
    public String getMethodPath()
    {
        return methodPath;
    }
    
    public void setMethodPath(String methodPath)
    {
        this.methodPath = methodPath;
    }
    
    public String getMethodParameters()
    {
        return methodParameters;
    }
    
    public void setMethodParameters(String methodParameters)
    {
        this.methodParameters = methodParameters;
    }
}
