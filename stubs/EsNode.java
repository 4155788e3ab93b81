// Stand-in host for Elasticsearch: starts a node of the served Elasticsearch 2.4.6, with the served
// elasticsearch-sql 2.4.1.0 plugin, in its own JVM, without org.elasticsearch.bootstrap.Bootstrap.
// Run by stubs/services.sh: java -cp <the project's dependency classpath> stubs/EsNode.java <home dir>
import java.util.Collection;
import java.util.Collections;

import org.elasticsearch.Version;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.plugin.nlpcn.SqlPlug;
import org.elasticsearch.plugins.Plugin;

public class EsNode {

    static class PluginNode extends Node {
        PluginNode(Environment env, Collection<Class<? extends Plugin>> plugins) {
            super(env, Version.CURRENT, plugins);
        }
    }

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.settingsBuilder()
                .put("path.home", args[0])
                .put("cluster.name", "es-local")
                .put("network.host", "127.0.0.1")
                .put("http.port", 9200)
                .put("transport.tcp.port", 9300)
                .build();
        Collection<Class<? extends Plugin>> plugins = Collections.<Class<? extends Plugin>>singletonList(SqlPlug.class);
        final Node node = new PluginNode(InternalSettingsPreparer.prepareEnvironment(settings, null), plugins).start();
        Runtime.getRuntime().addShutdownHook(new Thread(node::close));
        System.out.println("elasticsearch node started");
        Thread.currentThread().join();
    }
}
