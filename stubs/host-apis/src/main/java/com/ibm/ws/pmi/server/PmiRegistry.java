/* Stand-in for the PMI (performance monitoring) API of a commercial application server, which no registry serves:
 * only the members that the agent reaches by reflection, plus what a test needs to fill it. Not shipped. */
package com.ibm.ws.pmi.server;

import com.ibm.websphere.pmi.PmiModuleConfig;
import com.ibm.websphere.pmi.server.PmiModule;
import com.ibm.websphere.pmi.stat.StatDescriptor;
import com.ibm.websphere.pmi.stat.StatLevelSpec;
import com.ibm.websphere.pmi.stat.WSStatistic;
import com.ibm.websphere.pmi.stat.WSStats;
import com.ibm.ws.pmi.stat.StatisticImpl;
import com.ibm.ws.pmi.stat.StatsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The server's tree of PMI modules and module types, reached through static methods. */
public final class PmiRegistry {
    private static final Map<String, PmiModuleConfig> configs = new LinkedHashMap<String, PmiModuleConfig>();
    private static final Map<List<String>, PmiModule> modules = new LinkedHashMap<List<String>, PmiModule>();

    private PmiRegistry() {
    }

    public static synchronized void addConfig(PmiModuleConfig config) {
        configs.put(config.getUID(), config);
    }

    public static synchronized void registerModule(PmiModule module) {
        modules.put(Arrays.asList(module.getPath()), module);
    }

    public static synchronized void unregisterModule(PmiModule module) {
        modules.remove(Arrays.asList(module.getPath()));
    }

    public static synchronized PmiModuleConfig[] getConfigs(Locale locale) {
        // The locale is ignored here, unlike the real registry, which returns texts for that
        // locale.
        return configs.values().toArray(new PmiModuleConfig[0]);
    }

    /** By uid, else by short name; null if unknown. */
    public static synchronized PmiModuleConfig getConfig(String name) {
        PmiModuleConfig config = configs.get(name);
        if (config == null) {
            for (PmiModuleConfig c : configs.values()) {
                if (c.getShortName().equals(name)) {
                    return c;
                }
            }
        }
        return config;
    }

    /** Modules below the descriptor's path (all depths if recursive, else direct children). */
    public static synchronized StatDescriptor[] listStatMembers(StatDescriptor sd, boolean recursive) {
        List<StatDescriptor> res = new ArrayList<StatDescriptor>();
        for (PmiModule m : below(sd, recursive)) {
            res.add(new StatDescriptor(m.getPath()));
        }
        return res.toArray(new StatDescriptor[0]);
    }

    /** One entry per descriptor: the module's enabled statistics, or null for an unknown path. */
    public static synchronized WSStats[] getStats(StatDescriptor[] sds, boolean recursive) {
        // The recursive flag is ignored here: no statistics of modules below are nested, unlike
        // the real registry.
        WSStats[] res = new WSStats[sds.length];
        for (int i = 0; i < sds.length; i++) {
            PmiModule m = sds[i] == null || sds[i].getPath() == null ? null : modules.get(Arrays.asList(sds[i].getPath()));
            if (m != null) {
                List<WSStatistic> enabled = new ArrayList<WSStatistic>();
                for (StatisticImpl s : m.getStatistics()) {
                    for (int id : m.getEnabled()) {
                        if (id == s.getDataInfo().getId()) {
                            enabled.add(s);
                        }
                    }
                }
                String[] path = m.getPath();
                res[i] = new StatsImpl(path[path.length - 1], m.getConfig().getUID(), enabled.toArray(new WSStatistic[0]));
            }
        }
        return res;
    }

    public static synchronized StatLevelSpec[] getInstrumentationLevel(StatDescriptor sd, boolean recursive) {
        List<PmiModule> found = new ArrayList<PmiModule>();
        if (sd.getPath() != null && modules.containsKey(Arrays.asList(sd.getPath()))) {
            found.add(modules.get(Arrays.asList(sd.getPath())));
        }
        if (recursive) {
            found.addAll(below(sd, true));
        }
        StatLevelSpec[] res = new StatLevelSpec[found.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = new StatLevelSpec(found.get(i).getPath(), found.get(i).getEnabled().clone());
        }
        return res;
    }

    /** Sets the enabled statistics of each named module (and of the modules below it if recursive). */
    public static synchronized void setInstrumentationLevel(StatLevelSpec[] specs, boolean recursive) {
        for (StatLevelSpec spec : specs) {
            PmiModule m = modules.get(Arrays.asList(spec.getPath()));
            if (m != null) {
                m.setEnabled(spec.getEnabled().clone());
            }
            if (recursive) {
                for (PmiModule child : below(new StatDescriptor(spec.getPath()), true)) {
                    child.setEnabled(spec.getEnabled().clone());
                }
            }
        }
    }

    private static List<PmiModule> below(StatDescriptor sd, boolean recursive) {
        String[] base = sd.getPath() == null ? new String[0] : sd.getPath();
        List<PmiModule> res = new ArrayList<PmiModule>();
        for (PmiModule m : modules.values()) {
            String[] p = m.getPath();
            if (p.length > base.length && (recursive || p.length == base.length + 1)
                    && Arrays.equals(Arrays.copyOf(p, base.length), base)) {
                res.add(m);
            }
        }
        return res;
    }
}
