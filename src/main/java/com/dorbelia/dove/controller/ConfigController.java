/*
 * Administrative endpoints under /config. It reads and changes logback logger levels through the
 * LoggerContext held in Const. It lists the per-URI call statistics gathered in
 * StatisticsManager.CallChainMap by ModelAndViewInterceptor. It stores dynamic log scripts,
 * evaluates JavaScript in a Nashorn engine, and updates configuration properties through
 * DoveConfigurer.
 */
package com.dorbelia.dove.controller;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dorbelia.dove.aop.interceptor.LombokInterceptor;
import com.dorbelia.dove.common.StatisticsManager;
import com.dorbelia.dove.common.log.DynamicLogScriptManager;
import com.dorbelia.dove.config.DoveConfigurer;
import com.dorbelia.dove.controller.base.BaseController;
import com.dorbelia.dove.system.callchain.CallChainNode;
import com.dorbelia.dove.util.Const;

import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * 系统配置
 *
 */
@Controller
@RequestMapping("/config")
public class ConfigController extends BaseController{

    /**
     * One shared factory. Each run call gets a new engine from it, so script globals do not carry
     * over between calls.
     */
    private static NashornScriptEngineFactory scriptEngineFactory = new NashornScriptEngineFactory();

    /**
     * 设置日志级别
     *
     * @param name
     * @param level
     * @return
     */
    @ResponseBody
    @RequestMapping("/logger/set")
    public Object setLogger(String name, String level) throws Exception {
        LoggerContext context = (LoggerContext) Const.LoggerContext;
        // Both checks return a plain message rather than failing, and no logger is looked up or
        // created when one is missing.
        if (StringUtils.isEmpty(name)) {
            return "logger name is required";
        }
        if (StringUtils.isEmpty(level)) {
            return "logger level is required";
        }
        Logger log = context.getLogger(name);
        // Logback's Level.toLevel maps an unrecognised level name to DEBUG, so a typo still
        // returns "success".
        log.setLevel(Level.toLevel(level));
        return "success";
    }

    /**
     * 查看日志的当前级别
     *
     * @return
     */
    @ResponseBody
    @RequestMapping("/logger/list")
    public Object listLogger() throws Exception {
        LoggerContext context = (LoggerContext) Const.LoggerContext;
        // The list holds every logger created so far. Effective level falls back to the nearest
        // ancestor's level, so each entry shows a level even without one of its own.
        List<Logger> loggers = context.getLoggerList();

        JSONArray arr = new JSONArray();
        for (Logger logger : loggers) {
            JSONObject obj = new JSONObject();
            if ("ROOT".equalsIgnoreCase(logger.getName())) {
                continue;
            }
            obj.put("name", logger.getName());
            obj.put("level", logger.getEffectiveLevel().levelStr);
            arr.add(obj);
        }
        return arr;
    }

    /**
     * 查看系统接口情况
     *
     * @return
     */
    @ResponseBody
    @RequestMapping("/api/list")
    public Object listApi(HttpServletRequest request) throws Exception {
        JSONArray arr = new JSONArray();
        // Counts come from ModelAndViewInterceptor.postHandle, so a URI appears as soon as
        // preHandle registers it, even with zero completed calls.
        for (String url : StatisticsManager.CallChainMap.keySet()) {
            CallChainNode callChainNode = StatisticsManager.CallChainMap.get(url);
            JSONObject obj = new JSONObject();
            obj.put("name", url);
            obj.put("callCount", callChainNode.getCallCount());
            obj.put("totalCost", callChainNode.getTotalTime());
            obj.put("longestCost", callChainNode.getLongestCost());
            arr.add(obj);
        }
        return arr;
    }

    /**
     * 设置动态log script
     *
     * @param logger
     * @param method
     * @param scripts
     * @return
     */
    @ResponseBody
    @RequestMapping("/scripts/set")
    public Object set(String logger, String method, String scripts) {
        // Always answers "success"; validation, if any, is left to DynamicLogScriptManager.
        DynamicLogScriptManager.setLogScript(logger, method, scripts);
        return "success";
    }

    /**
     * 执行js脚本
     *
     * @param scripts
     * @return
     */
    @ResponseBody
    @RequestMapping("/scripts/run")
    public Object run(String scripts) throws Exception {
        ScriptEngine engine = scriptEngineFactory.getScriptEngine(className -> false);//脚本不能使用任何java类
        // The engine-scope bindings are replaced with those from LombokInterceptor.createBindings
        // before any script runs.
        Bindings bindings = prepareBindings(engine);
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        Object result = "";
        try {
            // A plain text check on the script. This RuntimeException is not a ScriptException, so
            // it escapes the catch instead of being returned as a message.
            if (scripts.contains("java.io")) {
                throw new RuntimeException("java.io is forbiden,user sys.io instead");
            }
            result = engine.eval(scripts);
        } catch (ScriptException e) {
            // Script syntax and runtime errors are returned to the caller as the response text.
            return e.getMessage();
        }
        return result;
    }


    private static Bindings prepareBindings(ScriptEngine engine) {
        Bindings bindings = LombokInterceptor.createBindings(engine);
        return bindings;
    }

    /**
     * 修改配置文件中的属性值
     *
     * @param key
     * @param value
     * @return
     */
    @ResponseBody
    @RequestMapping("/updateConfig")
    public Object updateConfig(String key, String value) {
        // Always answers "success"; the effect of an unknown key depends on
        // DoveConfigurer.updateProperty.
        DoveConfigurer.updateProperty(key, value);
        return  "success";
    }

}
