package com.dorbelia.dove.aop.interceptor;

import com.dorbelia.dove.common.StatisticsManager;
import com.dorbelia.dove.common.log.DynamicLogScriptManager;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.system.callchain.CallChain;
import com.dorbelia.dove.system.callchain.CallChainNode;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.springframework.util.StringUtils;

public class LombokInterceptor {
    protected static final LogHelper logger = LogHelper.getLogger(LombokInterceptor.class);

    private static ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
    private static ScriptEngine engine = scriptEngineManager.getEngineByName("JavaScript");

    static {
        Bindings bindings = engine.createBindings();
        bindings.put("engine",engine);
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    }

    public static void beforeCall(String callerClass, String callerMethod, long startTime) {
        String caller = callerClass + ":" + callerMethod;
        String dynamicScripts = DynamicLogScriptManager.getScript(caller);

        if (!StringUtils.isEmpty(dynamicScripts)) {
            runScript(dynamicScripts);
        }
    }

    public static boolean afterCall(String callerClass,String callerMethod,long startTime){
       long cost = System.currentTimeMillis() - startTime;
       String name= getName(callerClass,callerMethod);
       logger.getBuilder().transaction(name,cost);
        CallChain callChain= StatisticsManager.callHierarchy.get();
        if (callChain!=null){
            CallChainNode callChainNode=new CallChainNode();
            callChainNode.setMethodPath(name);
            callChainNode.setMethodName(callerMethod);
            callChainNode.setTotalTime(cost);
            callChain.add(callChainNode);
        }
        return true;
    }




    private static String getName(String callerClass,String callerMethod){
        return  callerClass+"."+callerMethod;
    }
    private static void runScript(String scripts){


        try {
            if(scripts.contains("java.io"))
                throw new RuntimeException("java.io is forbiden,user sys.io instead") ;
            engine.eval(scripts);
        } catch (ScriptException e) {
            logger.getBuilder().debug("fail when running script : "+scripts,e);
        }

    }
}
