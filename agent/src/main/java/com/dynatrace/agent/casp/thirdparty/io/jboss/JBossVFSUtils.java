/*
 * Gives reflective access to the JBoss virtual file system, so callers never link against its
 * classes: virtual files travel as plain Objects, VFS classes are loaded by name through a class
 * loader supplied once via initialize, and methods are invoked through Reflection. initialize must
 * run with a non-null loader before the lookups; otherwise each of them throws JBossVFSException.
 * Each reflective result is type-checked before it is cast, and failures, including failed checks,
 * leave as JBossVFSException. Both loaded classes and failed loads are remembered in a cache keyed
 * by class name and loader.
 */
package com.dynatrace.agent.casp.thirdparty.io.jboss;

import com.dynatrace.agent.util.ArgUtils;
import com.dynatrace.agent.util.LRUCache;
import com.dynatrace.agent.util.Optional;
import com.dynatrace.agent.util.Reflection;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

public class JBossVFSUtils {

    // set by the first call to initialize()
    private ClassLoader defaultClassLoader;
    /**
     * Keyed by createKey and constructed with capacity 128; an empty Optional marks a class whose
     * load failed, so later lookups report the failure without calling Class.forName again.
     */
    private final LRUCache<String, Optional<Class<?>>> classCache = new LRUCache<>(128);

    public long getLastModified(URI codeSourceLocation) throws JBossVFSException {
        ArgUtils.requireNonNull(codeSourceLocation, "codeSourceLocation");

        try {
            // getVirtualFile also enforces initialization; a result that is null or not a Long
            // throws, and the Long is unboxed into the returned long.
            Object lastModified =
                    Reflection.invokeMethod(getVirtualFile(codeSourceLocation), "getLastModified", Reflection.NO_PARAMS, Reflection.NO_ARGUMENTS);
            checkInstanceOfAndThrow(lastModified, Long.class);
            return (Long) lastModified;
        } catch (Exception e) {
            throw wrapInJBossVFSException(e);
        }
    }

    // the given classloader is used to load the VFS classes; only the first one is kept
    public void initialize(ClassLoader jbossClassLoader) {
        // A null argument leaves the field unset, so a later call can still supply a loader; once
        // it is set, later loaders are ignored.
        if (defaultClassLoader == null) {
            defaultClassLoader = jbossClassLoader;
        }
    }

    private void checkJBossClassloaderInitialized() throws JBossVFSException {
        if (defaultClassLoader == null) {
            throw new JBossVFSException("JBossVFSUtils have not been initialized with a non-null classloader before usage!");
        }
    }

    public String getPathNameOfFile(Object virtualFile) throws JBossVFSException {
        ArgUtils.requireNonNull(virtualFile, "virtualFile");
        checkJBossClassloaderInitialized();

        try {
            // Rejects any object that is not a VirtualFile before a method is invoked on it.
            checkInstanceOfAndThrow(virtualFile, getVirtualFileClass());

            final Object pathName = Reflection.invokeMethod(virtualFile, "getPathName", Reflection.NO_PARAMS, Reflection.NO_ARGUMENTS);
            checkInstanceOfAndThrow(pathName, String.class);

            return (String) pathName;
        } catch (Exception e) {
            throw wrapInJBossVFSException(e);
        }
    }

    public Manifest getManifest(Object rootVirtualFile) throws JBossVFSException {
        ArgUtils.requireNonNull(rootVirtualFile, "rootVirtualFile");
        checkJBossClassloaderInitialized();

        try {
            final Class<?> virtualFileClass = getVirtualFileClass();
            checkInstanceOfAndThrow(rootVirtualFile, virtualFileClass);

            final Class<?> vfsUtilsClass = loadClassFromCache("org.jboss.vfs.VFSUtils");

            // Invoked with the VFSUtils class itself as the target and VirtualFile as the declared
            // parameter type.
            final Object manifest = Reflection.invokeMethod(vfsUtilsClass, "getManifest",
                    new Class[]{virtualFileClass}, new Object[] {rootVirtualFile});
            // Returned before the type check, because checkInstanceOfAndThrow rejects null, and a
            // missing manifest is a valid answer.
            if (manifest == null) {
                return null;
            }

            checkInstanceOfAndThrow(manifest, Manifest.class);

            return (Manifest) manifest;
        } catch (Exception e) {
            throw wrapInJBossVFSException(e);
        }
    }

    public InputStream getInputStream(Object virtualFile) throws JBossVFSException {
        ArgUtils.requireNonNull(virtualFile, "virtualFile");
        checkJBossClassloaderInitialized();

        try {
            checkInstanceOfAndThrow(virtualFile, getVirtualFileClass());

            // The stream is not tracked here; whoever receives it must close it.
            Object inputStream = Reflection.invokeMethod(virtualFile, "openStream", Reflection.NO_PARAMS, Reflection.NO_ARGUMENTS);
            checkInstanceOfAndThrow(inputStream, InputStream.class);

            return (InputStream) inputStream;
        } catch (Exception e) {
            throw wrapInJBossVFSException(e);
        }
    }

    public List<Object> getChildren(Object parentVirtualFile) throws JBossVFSException {
        ArgUtils.requireNonNull(parentVirtualFile, "parentVirtualFile");
        checkJBossClassloaderInitialized();

        try {
            checkInstanceOfAndThrow(parentVirtualFile, getVirtualFileClass());
            Object virtualFileListUnCast = Reflection.invokeMethod(parentVirtualFile, "getChildrenRecursively", Reflection.NO_PARAMS, Reflection.NO_ARGUMENTS);
            checkInstanceOfAndThrow(virtualFileListUnCast, List.class);

            final List<?> virtualFileList = (List<?>) virtualFileListUnCast;

            // check type contract of List
            final Class<?> virtualFileClass = getVirtualFileClass();
            for (Object childVirtualFile : virtualFileList) {
                // A single element of the wrong type fails the whole call; it is not skipped.
                checkInstanceOfAndThrow(childVirtualFile, virtualFileClass);
            }

            // Copied into a new ArrayList so the caller gets a List<Object> separate from the list
            // the VFS returned.
            return new ArrayList<>(virtualFileList);
        } catch (Exception e) {
            throw wrapInJBossVFSException(e);
        }
    }

    public Object getVirtualFile(URI codeSourceLocation) throws JBossVFSException {
        ArgUtils.requireNonNull(codeSourceLocation, "codeSourceLocation");
        checkJBossClassloaderInitialized();

        try {
            final Class<?> vfsClass = loadClassFromCache("org.jboss.vfs.VFS");

            // VFS.getChild(URI) is invoked with the VFS class as the target; a null result or one
            // that is not a VirtualFile throws.
            final Object virtualFile = Reflection.invokeMethod(vfsClass, "getChild",
                    new Class[]{URI.class}, new Object[]{codeSourceLocation});
            checkInstanceOfAndThrow(virtualFile, getVirtualFileClass());

            return virtualFile;
        } catch (Exception e) {
            throw wrapInJBossVFSException(e);
        }
    }

    public Object getChildOfVirtualFile(Object parentVirtualFile, String childPath) throws JBossVFSException {
        ArgUtils.requireNonNull(parentVirtualFile, "parentVirtualFile");
        ArgUtils.requireNonNull(childPath, "childPath");
        checkJBossClassloaderInitialized();

        try {
            // The parent is not type-checked before this call; only the returned child is checked,
            // and it is then returned only if its exists() reports true, otherwise the method
            // returns null.
            final Object childVirtualFile = Reflection.invokeMethod(parentVirtualFile, "getChild",
                    new Class[]{String.class}, new Object[]{childPath});
            checkInstanceOfAndThrow(childVirtualFile, getVirtualFileClass());

            if(virtualFileExists(childVirtualFile)) {
                return childVirtualFile;
            } else {
                return null;
            }
        } catch (Exception e) {
            throw wrapInJBossVFSException(e);
        }
    }

    public boolean virtualFileIsDirectory(Object virtualFile) throws JBossVFSException {
        ArgUtils.requireNonNull(virtualFile, "virtualFile");
        checkJBossClassloaderInitialized();

        try {
            checkInstanceOfAndThrow(virtualFile, getVirtualFileClass());

            final Object virtualFileIsDirectory = Reflection.invokeMethod(virtualFile, "isDirectory", Reflection.NO_PARAMS, Reflection.NO_ARGUMENTS);
            checkInstanceOfAndThrow(virtualFileIsDirectory, Boolean.class);

            // Unboxed into a primitive boolean; a null was already rejected by the type check.
            return (Boolean) virtualFileIsDirectory;
        } catch (Exception e) {
            throw wrapInJBossVFSException(e);
        }
    }

    // className: e.g. org.jboss.vfs.VirtualFile
    Class<?> loadClassFromCache(String className) throws JBossVFSException {
        ArgUtils.requireNonNull(className, "className");
        checkJBossClassloaderInitialized();

        Optional<Class<?>> clazz = Optional.empty();

        try {
            clazz = loadClassFromCache0(className);
        } catch (JBossVFSException e) {
            throw e;
        }

        // An empty entry means an earlier attempt failed. The first failure throws the wrapped
        // loading exception from loadClassFromCache0, and each later call for the same key ends
        // here without calling Class.forName again.
        if (clazz.isEmpty()) {
            // e.g. missing dependencies
            throw new JBossVFSException(
                    "Look up in cache failed - class could not be loaded previously, will not try again: " + createKey(className));
        }

        return clazz.get();
    }

    private String createKey(String className) {
        // Example: class org.jboss.vfs.VFS and a loader whose toString is L give the key
        // org.jboss.vfs.VFS_L; with no loader set the suffix is the string null.
        return className + "_" + String.valueOf(defaultClassLoader);
    }

    private Optional<Class<?>> loadClassFromCache0(String className) throws JBossVFSException {
        ArgUtils.requireNonNull(className, "className");

        // we build a different key if the default ClassLoader has changed
        final String key = createKey(className);

        // we cache failed loading attempts as well
        Optional<Class<?>> clazz = classCache.get(key);
        // A null from the cache means no attempt has been made yet; a non-null Optional, even an
        // empty one, is returned without touching the loader.
        if (clazz != null) {
            return clazz;
        }

        try {
            // Loads with initialize set to true, so the class's static initializers run when it is
            // first loaded through this loader.
            clazz = Optional.of(Class.forName(className, true, defaultClassLoader));
        } catch (Exception e) {
            clazz = Optional.empty();
            // e.g. java.lang.ClassNotFoundException if dependencies go missing
            throw wrapInJBossVFSException(e);
        } finally {
            // The finally stores the result on both paths, so a failed load caches the empty
            // Optional before its exception leaves.
            classCache.put(key, clazz);
        }

        return clazz;
    }

    LRUCache<String, Optional<Class<?>>> getClassCache() {
        return classCache;
    }

    private boolean virtualFileExists(Object virtualFile) throws JBossVFSException {
        ArgUtils.requireNonNull(virtualFile, "virtualFile");
        checkJBossClassloaderInitialized();

        try {
            checkInstanceOfAndThrow(virtualFile, getVirtualFileClass());

            // Used only by getChildOfVirtualFile to turn a handle for a non-existent child into a
            // null result.
            final Object virtualFileExists = Reflection.invokeMethod(virtualFile, "exists", Reflection.NO_PARAMS, Reflection.NO_ARGUMENTS);
            checkInstanceOfAndThrow(virtualFileExists, Boolean.class);

            return (Boolean) virtualFileExists;
        } catch (Exception e) {
            throw wrapInJBossVFSException(e);
        }
    }

    private Class<?> getVirtualFileClass() throws JBossVFSException {
        checkJBossClassloaderInitialized();
        // Resolved through the class cache, so after the first successful load the class is not
        // looked up through the loader again.
        return loadClassFromCache("org.jboss.vfs.VirtualFile");
    }

    private void checkInstanceOfAndThrow(Object obj, Class<?> clazz) throws JBossVFSException {
        // A null object or a null class always fails, so any reflective call that returns null
        // counts as an unexpected type.
        if (obj != null && clazz != null && clazz.isAssignableFrom(obj.getClass())) {
            return;
        }

        throw new JBossVFSException("Reflective call on JBoss VFS returned unexpected data type: " + (obj == null ? "null" : obj.getClass().toString()) + " instead of " + (clazz == null ? "null" : clazz.toString()));
    }

    private JBossVFSException wrapInJBossVFSException(Exception ex) {
        ArgUtils.requireNonNull(ex, "ex");
        // An exception that already is a JBossVFSException passes through unchanged, so helpers
        // called inside try blocks are not wrapped twice; any other exception is wrapped with a
        // generic message and kept as the cause.
        if (ex instanceof JBossVFSException) {
            return (JBossVFSException) ex;
        }

        return new JBossVFSException("An error occurred during reflective access on the JBoss virtual file system!", ex);
    }

}
