package com.dynatrace.agent.introspection.jdbc.bootstrap;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.util.PrimitiveUtils;
import com.dynatrace.agent.util.ThrottledExceptionLogger;
import com.dynatrace.agent.util.reflector.MakeAccessible;

import java.lang.reflect.Field;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects connection properties of a data source in one map, either copied from an existing map
 * or gathered by reflection from the data source and the objects it wraps.
 */
public final class DataSourceProperties {
  // well known property keys

  public static final String USER = "user";

  static final String POOL_NAME = "poolName";
  static final String DATABASE_NAME = "databaseName";
  static final String PORT = "port";
  static final String PORT_NUMBER = "portNumber";
  static final String SERVER_NAME = "serverName";
  static final String MAX_ACTIVE = "maxActive";
  static final String DRIVER_CLASS = "driverClass";
  static final String DATA_SOURCE_CLASS = "dataSourceClass";
  public static final String URL = "URL";

  /**
   * Getter names are tried in array order and the first non-null, non-empty result wins, so put
   * more specific names first.
   */
  private static final String[] USER_GETTERS =
    {
      "getUserName",
      "getUser",
      "getUsername",
      "getDbUser",
      "getDBUser",
      "getDatabaseUser"
    }
  ;

  private static final String[] URL_GETTERS =
    {
      "getUrl",
      "getURL",
      "getJDBCURL",
      "getJDBCUrl",
      "getJdbcUrl",

      "getConnectionURL",
      "getConnectionUrl",
      "getURLProperty",
      "getDatabaseURL",
      "getDatabaseUrl"
    }
  ;

  /**
   * "getJDBCUrl" is also in URL_GETTERS, so a data source with only that getter fills both URL and
   * databaseName with the same value.
   */
  private static final String[] DATABASE_GETTERS =
    {
      "getDatabaseName",
      "getDBName",
      "getSID",
      "getJDBCUrl",
      "getServiceName",
      "getTNSEntryName",
      "getSsid",
      "getDatabase",
      "getDataBase",
      "getDB",

    }
  ;

  private static final String[] SERVER_GETTERS =
    {
      "getIfxIFXHOST",

      "getServername",
      "getServerName",
      "getHostname",
      "getHostName",
      "getDbHostname",
      "getDbHostName",
      "getDBHostName",
      "getDbHost",
      "getDBHost"
    }
  ;

  private static final String[] PORT_GETTERS =
    {
      "getPortNumber",
    }
  ;

  private static final String[] MAX_ACTIVE_GETTERS =
    {
      "getMaxActive",
      "getMaxConnections",
      "getMaxCapacity",
      "getMaxPoolSize",
      "getMaxSize",
      "getSize",
      "getMaxInUse",
    }
  ;

  private static final String[] DRIVER_GETTERS =
    {
      "getDriverClass",
      "getDriver",
      "getDriverClassName",
      "getClassName",
      "getConnectionFactoryClassName",
      "getXADataSourceClass",
    }
  ;

  private static final String[] POOL_GETTERS =
    {
      "getPoolName",
      "getDataSourceName",
      "getName",
      "getConnectionPoolName",
      "getJndiName",
      "getJNDIName",
    }
  ;

  // throttles repeated exception logging
  private static final ThrottledExceptionLogger exceptionLogger =
    new ThrottledExceptionLogger(JdbcSensor.get(), 10);

  /**
   * Map keys are case sensitive, so each spelling is checked in turn; a non-String value under a
   * key counts as absent.
   */
  public String getUrl() {
    String result;

    if ((result = getString(props, URL)) != null) return result;
    if ((result = getString(props, "Url")) != null) return result;
    if ((result = getString(props, "url")) != null) return result;
    if ((result = getString(props, "jdbcUrl")) != null) return result;
    if ((result = getString(props, "connectionURL")) != null) return result;

    return null;
  }

  public String getUser() {
    String result;

    if ((result = getString(props, USER)) != null) return result;
    if ((result = getString(props, "Username")) != null) return result;
    if ((result = getString(props, "UserName")) != null) return result;
    if ((result = getString(props, "username")) != null) return result;
    if ((result = getString(props, "User")) != null) return result;
    return null;
  }

  public String getDatabaseName() {
    return getString(props, DATABASE_NAME);
  }

  public String getServerName() {
    return getString(props, SERVER_NAME);
  }

  /**
   * "port" takes precedence over "portNumber". A String such as "5432" is parsed, and anything
   * other than an Integer or String yields -1.
   */
  public int getPort() {
    Object res = props.get(PORT);
    if (res == null) {
      res = props.get(PORT_NUMBER);
    }

    if (res instanceof Integer) {
      return (int) (Integer) res;
    }

    if (res instanceof String) {
      // try to parse string to int
      return PrimitiveUtils.parseUnsignedInt((String) res);
    }

    return -1;
  }

  public String getPoolName() {
    return getString(props, POOL_NAME);
  }


  public String getDriverClass() {
    return getString(props, DRIVER_CLASS);
  }

  public String getDataSourceClass() {
    return getString(props, DATA_SOURCE_CLASS);
  }

  /**
   * Only an Integer under "maxActive" counts; a Long or String gives -1, even though the getters
   * may have stored one.
   */
  public int getPoolSize() {
    Object res = props.get(MAX_ACTIVE);
    if (res instanceof Integer) {
      return (int) (Integer) res;
    }
    return -1;
  }

  private static String getString(Map<Object, Object> map, String name) {
    Object value = map.get(name);
    return (value instanceof String) ? (String) value : null;
  }

  private final Map<Object, Object> props = new HashMap<Object, Object>();

  /**
   * A non-Map argument, null included, leaves the result empty.
   */
  public static DataSourceProperties createFromExistingProps(Object propsObj) {
    DataSourceProperties result = new DataSourceProperties();
    result.addAllIfMap(propsObj);
    return result;
  }

  /**
   * Starts the walk at depth 0, so a chain of wrapped objects is read at most five levels deep
   * (depths 0 to 4).
   */
  public static DataSourceProperties getDataSourcePropertiesBruteForce(Object dataSource) {
    DataSourceProperties result = new DataSourceProperties();
    result.getDataSourcePropertiesBruteForce(dataSource, 0);
    return result;
  }

  // caches the output of getDeclaredFields() per class
  private final static com.dynatrace.agent.util.classvalue.ClassValue<Field[]> declaredFieldsClassValue =
    new com.dynatrace.agent.util.classvalue.ClassValue<Field[]>() {
      @Override
      protected Field[] initialize(Class<?> cls) {
        return cls.getDeclaredFields();
      }
    };

  /**
   * Properties already in the map are kept. Maps are merged with putAll, so a later map overwrites
   * a key set by an earlier one, and the getters run last and only fill keys that are still
   * missing.
   */
  private void getDataSourcePropertiesBruteForce(Object dataSource, int recursionDepth) {

    // compare first, then increase recursion depth for the nested calls
    if (recursionDepth++ > 3) {
      return;
    }

    if (dataSource == null) {
      return;
    }

    // try the most specific source - getProperties getter
    Object propertiesObject = JdbcReflection.invokeGetter(dataSource, "getProperties");
    addAllIfMap(propertiesObject);

    // some of the classes seem to store the properties in getXaProps
    Object propsObj = JdbcReflection.invokeGetter(dataSource, "getXaProps");
    if (propsObj != null) {
      addAllIfMap(propsObj);
    } else {
      // try to get the property field if the get doesn't exist
      addAllIfMap(JdbcReflection.getFieldValue(dataSource, "xaProps"));
    }

    // some classes keep the properties in a getConnectionParameters method
    addAllIfMap(JdbcReflection.invokeGetter(dataSource, "getConnectionParameters"));

    // Reflection failures are caught here so that the nested-object and getter steps below still
    // run.
    try {
      Object mcf = JdbcReflection.getFieldValue(dataSource, "mcf");
      if (mcf != null) {
        // recursively continue with ManagedConnectionFactory properties
        getDataSourcePropertiesBruteForce(mcf, recursionDepth);
      } else {
        // try managedConnectionFactory field name
        mcf = JdbcReflection.getFieldValue(dataSource, "managedConnectionFactory");
        if (mcf != null) {
          // recursively continue with ManagedConnectionFactory properties
          getDataSourcePropertiesBruteForce(mcf, recursionDepth);
        } else {
          // class is not known - scan all fields
          Field[] fields = declaredFieldsClassValue.get(dataSource.getClass());
          for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            MakeAccessible.makeAccessible(field);
            // check if the field implements javax/resource/spi/ManagedConnectionFactory
            Class<?> fieldType = field.getType();
            // only the first hierarchy level of interfaces because we assume the planned
            // interface is implemented directly
            Class<?>[] interfaces = fieldType.getInterfaces();
            for (int j = 0; j < interfaces.length; j++) {
              if ("javax.resource.spi.ManagedConnectionFactory".equals(interfaces[j].getName())) {
                // recursively continue with ManagedConnectionFactory properties
                getDataSourcePropertiesBruteForce(field.get(dataSource), recursionDepth);
              }
            }
          }
        }
      }
    } catch (AccessControlException e) {
      // Access denials are expected under a security manager, so they are logged only with debug
      // enabled.
      if (DebugFlags.debugJDBCIntrospectionJava) {
        exceptionLogger.logException(e, "getDataSourcePropertiesBruteForce getMCF");
      }
    } catch (Exception e) {
      exceptionLogger.logException(e, "getDataSourcePropertiesBruteForce getMCF");
    }

    // These recursions run before the getters below, so values found in nested objects take
    // precedence over the outer object's getters.
    addPropsRecursivelyFromField(dataSource, "cm", recursionDepth);
    addPropsRecursivelyFromGetter(dataSource, "getPool", recursionDepth);
    addPropsRecursivelyFromField(dataSource, "poolConfiguration", recursionDepth);
    addPropsRecursivelyFromGetter(dataSource, "getDelegate", recursionDepth);

    // run a set of more specific getters, and if any of them gets a non-null value,
    // set that as the corresponding
    // property and continue with the next property

    // USER
    tryGettersAndAddFirstNotNull(USER, dataSource, USER_GETTERS);

    // URL
    tryGettersAndAddFirstNotNull(URL, dataSource, URL_GETTERS);

    // DATABASE NAME
    tryGettersAndAddFirstNotNull(DATABASE_NAME, dataSource, DATABASE_GETTERS);

    // SERVER NAME
    tryGettersAndAddFirstNotNull(SERVER_NAME, dataSource, SERVER_GETTERS);

    // PORT
    tryGettersAndAddFirstNotNull(PORT, dataSource, PORT_GETTERS);

    // MAX ACTIVE
    tryGettersAndAddFirstNotNull(MAX_ACTIVE, dataSource, MAX_ACTIVE_GETTERS);

    // DRIVER CLASS
    tryGettersAndAddFirstNotNull(DRIVER_CLASS, dataSource, DRIVER_GETTERS);

    // POOL NAME
    tryGettersAndAddFirstNotNull(POOL_NAME, dataSource, POOL_GETTERS);
  }

  /**
   * Calls {@link #getDataSourcePropertiesBruteForce(Object, int)} on a field's value if the field
   * exists in the class.
   *
   * @param propsCarrier Usually Managed Connection Factory or anything else.
   */
  private void addPropsRecursivelyFromField(
    Object propsCarrier, final String fieldName, int recursionDepth) {
    Object recursivelyExtracted = JdbcReflection.getFieldValue(propsCarrier, fieldName);
    if (recursivelyExtracted != null) {
      // attempt to get properties from the nested object
      getDataSourcePropertiesBruteForce(recursivelyExtracted, recursionDepth);
    }
  }

  /**
   * Calls {@link #getDataSourcePropertiesBruteForce(Object, int)} on a getter's value if the getter
   * exists in the class.
   *
   * @param propsCarrier Usually Managed Connection Factory or anything else.
   * @param getterMethodName without () and no args (this is a getter).
   */
  private void addPropsRecursivelyFromGetter(
    Object propsCarrier, final String getterMethodName, int recursionDepth) {
    Object recursivelyExtracted = JdbcReflection.invokeGetter(propsCarrier, getterMethodName);
    if (recursivelyExtracted != null) {
      // attempt to get properties from the nested object
      getDataSourcePropertiesBruteForce(recursivelyExtracted, recursionDepth);
    }
  }

  public void addAllIfMap(Object map) {
    if (map instanceof Map<?, ?>) {
      props.putAll((Map<?, ?>) map);
    }
  }

  /**
   * If the key is already present, no getter is called at all.
   */
  private void tryGettersAndAddFirstNotNull(String key, Object dataSource, String[] getters) {
    if (props.containsKey(key)) return;
    for (int i = 0; i < getters.length; i++) {
      if (addIfNotNull(key, JdbcReflection.invokeGetter(dataSource, getters[i]))) {
        break;
      }
    }
  }

  /**
   * Empty strings are rejected so that a getter returning "" does not block a later getter from
   * supplying a real value.
   */
  public boolean addIfNotNull(String key, Object value) {
    if (value == null) {
      // no value
      return false;
    } else if (value instanceof String && ((String) value).length() == 0) {
      // 0-length strings
      return false;
    } else {
      props.put(key, value);
      return true;
    }
  }

  public Object getPropertyValue(String key) {
    return props.get(key);
  }
}
