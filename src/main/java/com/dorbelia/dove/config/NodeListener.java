/*
 * When a Spring context that has a parent refreshes, registers this node with the configuration
 * console. It then publishes runtime details as node arguments: servlet context path, host IP,
 * process id, and HTTP and AJP ports parsed from Tomcat connector names. Each value is a separate
 * ConfigHelper.updateNodeArg call against the id that updateNode returned.
 */
package com.dorbelia.dove.config;

import com.alibaba.fastjson.JSONObject;
import com.dorbelia.dove.monitor.TomcatInfos;
import com.dorbelia.dove.util.IpUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.web.context.WebApplicationContext;

public class NodeListener implements ApplicationListener<ContextRefreshedEvent> {

    private final Logger logger = LoggerFactory.getLogger(NodeListener.class);

    private static final String PID_KEY = "pid";
    private static final String IPADDRESS_KEY = "ipAddr";
    private static final String TOMCAT_CONTEXTPATH = "tomcat.contextPath";
    private static final String TOMCAT_HTTP_PORT_KEY = "tomcat.http.port";
    private static final String TOMCAT_AJP_PORT_KEY = "tomcat.ajp.port";
    private static final String TOMCAT_HTTP_PORT_PREFIX = "http-nio-";
    private static final String TOMCAT_HTTP_PORT_PREFIX_BIO = "http-bio-";
    private static final String TOMCAT_AJP_PORT_PREFIX = "ajp-nio-";

    /**
     * The placeholder default is true, so the listener runs unless enableNodeListener is set to
     * false.
     */
    @Value("${enableNodeListener:true}")
    private boolean enableNodeListener = true;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {

        ApplicationContext applicationContext = event.getApplicationContext();
        // The parent check skips the root context's refresh. The child context is then cast to
        // WebApplicationContext, so it must be one.
        if (enableNodeListener && applicationContext.getParent() != null) {

            JSONObject node = ConfigHelper.getInstance().updateNode();
            // Without a node id no argument can be attached, so a failed registration ends the
            // work here.
            if (node == null) {
                return;
            }
            String nodeId = node.getString("id");

            WebApplicationContext wc = (WebApplicationContext) applicationContext;
            ServletContext sc = wc.getServletContext();
            String contextPath = sc.getContextPath();
            ConfigHelper.getInstance().updateNodeArg(nodeId, TOMCAT_CONTEXTPATH, contextPath);

            // A failed IP lookup is only logged; the pid and port arguments are still sent.
            try {
                InetAddress ipAddress = IpUtils.getIpAddress();
                ConfigHelper.getInstance().updateNodeArg(nodeId, IPADDRESS_KEY, ipAddress.getHostAddress());
            } catch (SocketException e) {
                logger.error("IP地址获取失败，无法更新IP地址参数至配置中心！");
            }
            RuntimeMXBean rtb = ManagementFactory.getRuntimeMXBean();
            // On common JVMs the runtime name looks like 12345@host, so the text before @ is taken
            // as the pid.
            String pid = rtb.getName().split("@")[0];
            ConfigHelper.getInstance().updateNodeArg(nodeId, PID_KEY, pid);

            List<TomcatInfos> tomcatInformations = TomcatInfos.buildTomcatInformationsList();
            for (TomcatInfos tomcatInformation : tomcatInformations) {
                String name = tomcatInformation.getName();
                logger.info("tomcatInformation name:[{}]", name);
                // Quotes are stripped first, so "http-nio-8080" becomes http-nio-8080 and yields
                // port 8080 from the text after the prefix. Every matching connector sends its own
                // update under the same key.
                name = name.replaceAll("\"", "");
                if (name.indexOf(TOMCAT_HTTP_PORT_PREFIX) != -1) {
                    int beginIndex = name.indexOf(TOMCAT_HTTP_PORT_PREFIX);
                    String port = name.substring(beginIndex + TOMCAT_HTTP_PORT_PREFIX.length());
                    ConfigHelper.getInstance().updateNodeArg(nodeId, TOMCAT_HTTP_PORT_KEY, port);
                }
                if (name.indexOf(TOMCAT_HTTP_PORT_PREFIX_BIO) != -1) {
                    int beginIndex = name.indexOf(TOMCAT_HTTP_PORT_PREFIX_BIO);
                    String port = name.substring(beginIndex + TOMCAT_HTTP_PORT_PREFIX_BIO.length());
                    ConfigHelper.getInstance().updateNodeArg(nodeId, TOMCAT_HTTP_PORT_KEY, port);
                }
                if (name.indexOf(TOMCAT_AJP_PORT_PREFIX) != -1) {
                    int beginIndex = name.indexOf(TOMCAT_AJP_PORT_PREFIX);
                    String port = name.substring(beginIndex + TOMCAT_AJP_PORT_PREFIX.length());
                    ConfigHelper.getInstance().updateNodeArg(nodeId, TOMCAT_AJP_PORT_KEY, port);
                }
            }
        }

    }

    /**
     * Prints the pid, derived the same way as in onApplicationEvent.
     */
    public static void main(String[] args) {

        RuntimeMXBean rtb = ManagementFactory.getRuntimeMXBean();
        String pid = rtb.getName().split("@")[0];
        System.out.println(new StringBuilder("pid=").append(pid).toString());

    }

}
