/*
 * Collects per-URI call statistics and adds shared values to rendered views. preHandle stores the
 * start time and a new CallChain in StatisticsManager thread-locals, and registers a CallChainNode
 * for the raw URI in the shared CallChainMap. postHandle adds a P3P header and common model
 * entries, then updates the node's count, total time and longest cost from that start time.
 * afterCompletion passes the thread's call chain to CallChainStatisManager. Spring skips
 * postHandle when the handler throws, so those requests are not counted, though afterCompletion
 * still runs.
 */
package com.dorbelia.dove.aop.interceptor;

import com.dorbelia.dove.common.StatisticsManager;
import com.dorbelia.dove.common.log.LogHelper;
import com.dorbelia.dove.system.callchain.CallChain;
import com.dorbelia.dove.system.callchain.CallChainNode;
import com.dorbelia.dove.system.callchain.CallChainStatisManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.HtmlUtils;

/**
 *
 * 在mav中添加一些公共变量
 *
 */
public class ModelAndViewInterceptor implements HandlerInterceptor {

    protected static final LogHelper logger = LogHelper.getLogger(ModelAndViewInterceptor.class);

    /**
     * Injected through the setter and exposed to non-redirect views under the same name.
     */
    private String casLoginUrlPrefix;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) throws Exception {
        StatisticsManager.RequestStartTime.set(System.currentTimeMillis());

        String requestURI = request.getRequestURI();
        // The chain is named with the HTML-escaped URI, while CallChainMap keys use the raw URI.
        CallChain callChain = new CallChain(HtmlUtils.htmlEscape(requestURI));
        StatisticsManager.callHierarchy.set(callChain);

        //统计方法的调用次数
        if (!StatisticsManager.CallChainMap.containsKey(requestURI)) {
            // Only the first request for a URI creates its node. Later requests reuse it, keeping
            // the counts cumulative.
            CallChainNode node = new CallChainNode();
            node.setMethodPath(requestURI);
            StatisticsManager.CallChainMap.put(requestURI, node);
        }
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response,
                           Object handler, ModelAndView modelAndView) throws Exception {
        response.addHeader("P3P", "policyref=\"http://www.p3p-policy.example/article-10444.shtml\", CP=\"NOI CURa ADMa DEVa OUR IND PHY UNI COM NAV DEM\"");
        if (modelAndView != null) {
            // A string view name counts as a redirect when it starts with "redirect:", and a View
            // object counts when it is a RedirectView. Common entries are added only for
            // non-redirects, so Spring does not append them to the redirect URL as query
            // parameters.
            if (modelAndView.isReference() ? !modelAndView.getViewName().startsWith("redirect:") : !(modelAndView.getView() instanceof RedirectView)) {
                modelAndView.addObject("ServiceName", request.getContextPath());
                modelAndView.addObject("casLoginUrlPrefix", casLoginUrlPrefix);
            }
            // Subject and session are added even for redirects. If Shiro cannot provide them, only
            // a warning is logged and the view still renders.
            try {
                modelAndView.addObject("subject", SecurityUtils.getSubject());
                modelAndView.addObject("session", SecurityUtils.getSubject().getSession());
            } catch (Exception ex) {
                logger.getBuilder().warn("SecurityUtils.getSubject fail: " + ex.getMessage());
            }
        }
        String requestURI = request.getRequestURI();
        if (StatisticsManager.CallChainMap.containsKey(requestURI)) {
            CallChainNode node = StatisticsManager.CallChainMap.get(requestURI);
            synchronized (node) {//并发请求同一URI时逐个累加
                node.setCallCount(node.getCallCount() + 1);
                // Elapsed time uses the start stored by preHandle on this thread. For example, a
                // start of 1000 and a current time of 1250 give a cost of 250, which adds 250 to
                // the total and replaces longestCost if that was under 250.
                long cost = System.currentTimeMillis() - StatisticsManager.RequestStartTime.get();
                node.setTotalTime(node.getTotalTime() + cost);
                if (node.getLongestCost() < cost) {
                    node.setLongestCost(cost);
                }
            }
        }
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
                                Object handler, Exception ex) throws Exception {
        // Runs after the response completes, including when the handler failed, so the chain from
        // preHandle is always handed over here.
        CallChainStatisManager.getInstance().statistical(StatisticsManager.callHierarchy.get());
    }


    public String getCasLoginUrlPrefix() {
        return casLoginUrlPrefix;
    }

    public void setCasLoginUrlPrefix(String casLoginUrlPrefix) {
        this.casLoginUrlPrefix = casLoginUrlPrefix;
    }

    public static void main(String[] args) {
        Object value = "\\script";
        String str = "\r";
        System.out.println(str.indexOf("\\") != -1 || str.indexOf("\r") != -1 || str.indexOf("\n") != -1);
    }
}
