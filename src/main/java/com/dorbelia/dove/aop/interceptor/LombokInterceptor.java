/*
 * Hooks run around method calls. beforeCall looks up a script registered under the class:method
 * key and runs it in one shared Nashorn engine. afterCall logs the elapsed time as a transaction
 * and adds a node to the current thread's call chain when one exists. The engine is built once,
 * with a class filter that refuses every Java class and with bindings that hide several globals.
 */
package com.dorbelia.dove.aop.interceptor;

import com.dorbelia.dove.common.StatisticsManager;
import com.dorbelia.dove.common.log.DynamicLogScriptManager;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.system.callchain.CallChain;
import com.dorbelia.dove.system.callchain.CallChainNode;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.springframework.util.StringUtils;

public class LombokInterceptor {
    protected static final LogHelper logger = LogHelper.getLogger(LombokInterceptor.class);

    private static NashornScriptEngineFactory scriptEngineFactory = new NashornScriptEngineFactory();
    private static ScriptEngine engine = scriptEngineFactory.getScriptEngine(className -> false);//脚本不能使用任何java类

    static {
        // Installing these as engine-scope bindings makes the hidden globals apply to every later
        // eval on this engine.
        Bindings bindings = createBindings(engine);
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    }

    /**
     * 脚本的全局变量：nashorn自带的engine可取得不受类过滤的引擎，exit、quit会退出进程，load、loadWithNewGlobal可读取文件，都置为undefined
     */
    public static Bindings createBindings(ScriptEngine engine) {
        ScriptObjectMirror bindings = (ScriptObjectMirror) engine.createBindings();
        bindings.eval("['engine', 'exit', 'quit', 'load', 'loadWithNewGlobal'].forEach(function (name) {"
                + " Object.defineProperty(this, name, {value: undefined}); }, this)");
        return bindings;
    }

    /**
     * startTime is unused here. Nothing runs when no script is registered for the caller or the
     * script is empty.
     */
    public static void beforeCall(String callerClass, String callerMethod, long startTime) {
        String caller = callerClass + ":" + callerMethod;
        String dynamicScripts = DynamicLogScriptManager.getScript(caller);

        if (!StringUtils.isEmpty(dynamicScripts)) {
            runScript(dynamicScripts);
        }
    }

    /**
     * Always returns true. cost is in wall-clock milliseconds: a call started at 1000 that ends at
     * 1250 records 250.
     */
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
    /**
     * Synchronized because every caller shares the single engine. Script and runtime exceptions
     * are only logged at debug level, not rethrown to the intercepted call.
     */
    private static synchronized void runScript(String scripts){


        try {
            // This is a plain substring check: any script whose text contains java.io is refused
            // before it is evaluated.
            if(scripts.contains("java.io"))
                throw new RuntimeException("java.io is forbiden,user sys.io instead") ;
            engine.eval(scripts);
        } catch (ScriptException | RuntimeException e) {
            logger.getBuilder().debug("fail when running script : "+scripts,e);
        }

    }
}
