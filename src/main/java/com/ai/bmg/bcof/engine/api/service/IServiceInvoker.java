/*
 * Contract the engine dispatches through: a lookup key plus one call per domain service.
 */
package com.ai.bmg.bcof.engine.api.service;

import java.util.Map;

/**
 * 服务调用器：引擎按getKey()找到调用器，再调用invokeService
 */
public interface IServiceInvoker
{
    String getKey();
    
    @SuppressWarnings("rawtypes")
    Object invokeService(String domainServiceCode, DomainInterfaceModel info, Map busiParam, Map sysParam) throws Exception;
}
