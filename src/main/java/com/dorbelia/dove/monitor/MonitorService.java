/*
 * Logs diagnostic information at startup: the process id, then each entry of the lists built by
 * ThreadInfos.buildThreadInformationsList and TomcatInfos.buildTomcatInformationsList, one log
 * line per entry through its toString.
 */
package com.dorbelia.dove.monitor;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MonitorService {

	private final Logger logger = LoggerFactory.getLogger(MonitorService.class);

	/**
	 * Spring calls this once after the bean is built, so the output is a startup snapshot only; an
	 * empty list logs just its header.
	 */
	@PostConstruct
	public void monitor(){
		logger.info("##############PID INFO##################");
		logger.info("PID[{}]", PID.getPID());
		logger.info("##############Thread INFO##################");
		final List<ThreadInfos> threadInfos = ThreadInfos.buildThreadInformationsList();
		for(ThreadInfos threadInfo:threadInfos) {
			logger.info(threadInfo.toString());
		}
		logger.info("##############Thread INFO##################");
		final List<TomcatInfos> tomcatInformations = TomcatInfos.buildTomcatInformationsList();
		for(TomcatInfos tomcatInformation : tomcatInformations) {
			logger.info(tomcatInformation.toString());
		}

	}
}
