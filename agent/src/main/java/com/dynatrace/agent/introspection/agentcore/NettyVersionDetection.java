/*
 * Detects Netty and related HTTP client versions, each at most once, through static flags set in
 * finally blocks. Server detection runs only after NettyServerBootstrapDoBindEnter has been
 * called. It tries a Netty 3 static field or the io.netty manifest first and falls back to Maven
 * POMs. Client detection reads Reactor Netty's version method, and detectSpringWebfluxHttpClient
 * reports a Spring WebFlux version. The two client paths share one flag, so whichever runs first
 * stops the other.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;

import java.lang.reflect.Method;
import java.util.jar.Attributes;

public final class NettyVersionDetection {

	private static boolean wasNettyServerBootstrapBindCalled = false;
	private static boolean wasNettyServerHttpVersionDetected = false;
	private static boolean wasNettyHttpClientVersionDetected = false;

	/**
	 * Marks that a Netty server bootstrap bind was entered; server version detection only runs after that.
	 */
	public static void NettyServerBootstrapDoBindEnter() {
		wasNettyServerBootstrapBindCalled = true;
	}

	public static void detectNettyHttpServerVersion(Object httpRequestDecoder) {
		// A call made before any bind returns early without setting the detected flag, so
		// detection still happens on a later call.
		if (!wasNettyServerBootstrapBindCalled || wasNettyServerHttpVersionDetected) {
			return;
		}
		String version = null;
		try {
			Class<?> thisClass = httpRequestDecoder.getClass();
			ClassLoader classLoader = thisClass.getClassLoader();
			// Netty 3 classes live under org.jboss and keep their version in the static Version.ID
			// field; newer versions are looked up by manifest.
			boolean isNetty3 = thisClass.getName().startsWith("org.jboss");
			if (isNetty3) {
				Class<?> versionClass = classLoader.loadClass("org.jboss.netty.util.Version");
				version = (String)ReflectionFacade.getField(versionClass, "ID").get(null);
			} else {
				version = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(classLoader, new ManifestVersionDetectorPredicate() {
					@Override
					public String getVersion(Attributes mainAttributes) {
						return mainAttributes.getValue("Implementation-Version");
					}

					@Override
					public boolean checkManifest(Attributes mainAttributes) {
						String vendorId = mainAttributes.getValue("Implementation-Vendor-Id");
						return vendorId != null && vendorId.equals("io.netty");
					}
				});
			}

			// If neither source gave a version, the POMs are tried in this order and the first
			// non-null one wins; for example, an application that ships only netty-all gets that
			// artifact's version.
			if (version == null) {
				String[] nettyArtifacts = new String[] {"netty-codec-http", "netty-all", "netty-common", "netty"};
				for (String artifactId : nettyArtifacts) {
					String versionFromMavenPom = TechnologyDetectionIntrospectionUtils.readVersionFromMavenPom(classLoader, "io.netty", artifactId);
					if (versionFromMavenPom != null) {
						version = versionFromMavenPom;
						break;
					}
				}
			}
		} catch (Throwable t) {
			if (t instanceof VirtualMachineError) {
				throw (VirtualMachineError)t;
			}
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.NETTY, t);
		} finally {
			wasNettyServerHttpVersionDetected = true;
		}
		// Reporting happens outside the try and after the flag is set, so a version that stays
		// null, including after an exception, is logged as a failed detection.
		if (version != null) {
			TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.NETTY, version, TechTypeEdition.HTTP_SERVER);
		} else {
			TechnologyDetectionIntrospectionUtils.logVersionDetectionFailed(ProcessGroupTechType.NETTY);
		}
	}

	public static void detectNettyHttpClientVersion(Object httpClientHandler) {
		if (wasNettyHttpClientVersionDetected || httpClientHandler == null) {
			return;
		}
		try {
			// Reactor Netty's HttpClient is loaded through the handler's class loader and
			// reactorNettyVersion is invoked statically; a missing method or a non-String result
			// reports nothing but still sets the flag.
			Class<?> httpClientClass = httpClientHandler.getClass().getClassLoader().loadClass("reactor.netty.http.client.HttpClient");
			Method reactorNettyVersionMethod = Reflection.findMethod(httpClientClass, "reactorNettyVersion");
			if (reactorNettyVersionMethod != null) {
				Object nettyHttpClientVersion = reactorNettyVersionMethod.invoke(null);
				if (nettyHttpClientVersion instanceof String) {
					TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.NETTY, (String)nettyHttpClientVersion, TechTypeEdition.HTTP_CLIENT);
				}
			}
		} catch (Throwable t) {
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.NETTY, t);
		} finally {
			wasNettyHttpClientVersionDetected = true;
		}
	}

	public static void detectSpringWebfluxHttpClient(Class<?> exchangeFunctionClazz) {
		if (wasNettyHttpClientVersionDetected || exchangeFunctionClazz == null) {
			return;
		}
		try {
			// Only a manifest whose Implementation-Title is exactly spring-webflux is accepted;
			// its Implementation-Version is reported under SPRING with the edition "WebFlux HTTP
			// client".
			String webfluxHttpClientVersion = TechnologyDetectionIntrospectionUtils.getVersionFromManifest(exchangeFunctionClazz.getClassLoader(), new ManifestVersionDetectorPredicate() {
				@Override
				public String getVersion(Attributes mainAttributes) {
					return mainAttributes.getValue("Implementation-Version");
				}

				@Override
				public boolean checkManifest(Attributes mainAttributes) {
					return "spring-webflux".equals(mainAttributes.getValue("Implementation-Title"));
				}
			});
			TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.SPRING, webfluxHttpClientVersion, "WebFlux HTTP client");
		} catch (Throwable t) {
			TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.SPRING, t);
		} finally {
			wasNettyHttpClientVersionDetected = true;
		}
	}
}
