package oracle.cluster.jwc.tomcat.mbeans;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.RuntimeOperationsException;
import javax.management.modelmbean.InvalidTargetObjectTypeException;
import javax.management.modelmbean.ModelMBeanAttributeInfo;
import javax.management.modelmbean.ModelMBeanConstructorInfo;
import javax.management.modelmbean.ModelMBeanInfoSupport;
import javax.management.modelmbean.ModelMBeanOperationInfo;
import javax.management.modelmbean.RequiredModelMBean;

/**
 * Helper class for the management of MBeans
 */
public final class MBeanHelper {

    /**
     * Domain name
     */
    public static final String DOMAIN = "oracle";

    // (Key) property for the MBean name
    private static final String MB_NAME_PRP    = "name";

    // (Key) property for the MBean version
    private static final String MB_VERSION_PRP = "version";

    // MBean reference constant.
    private static final String MR_TYPE_OBJECT_REFERENCE = "ObjectReference";

    /**
     * Creates and register in the passed MBean server a model MBean for the managed object passed
     * in the specified MBean server.
     * @param domain DOMAIN for the MBean.
     * @param name Name of the MBean.
     * @param version Version of the MBean.
     * @param managedResource Object managed by the MBean.
     * @param server MBean server in which the model MBean is registered.
     * @throws InstanceAlreadyExistsException
     * @throws NotCompliantMBeanException
     * @throws MalformedObjectNameException
     * @throws RuntimeOperationsException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws InvalidTargetObjectTypeException
     */
    public static void registerMBean(final String domain, final String name, final String version,
                                     final Object managedResource, final MBeanServer server) throws
                                                                                             InstanceAlreadyExistsException,
                                                                                             NotCompliantMBeanException,
                                                                                             MalformedObjectNameException,
                                                                                             RuntimeOperationsException,
                                                                                             InstanceNotFoundException,
                                                                                             MBeanException,
                                                                                             InvalidTargetObjectTypeException {
        // Arguments are evaluated left to right, so the model MBean is built before the
        // ObjectName. If either step throws, nothing is registered. A second call with the same
        // domain, name and version fails with InstanceAlreadyExistsException.
        server.registerMBean(createModelMBean(name, managedResource),
                             createObjectName(domain, name, version));
    }

    /**
     * Creates an ObjectName for the MBean.
     * @param domain DOMAIN for the MBean.
     * @param name Name of the MBean.
     * @param version Version of the MBean.
     * @return ObjectName for the MBean.
     * @throws MalformedObjectNameException
     */
    public static ObjectName createObjectName(final String domain, final String name,
                                              final String version) throws MalformedObjectNameException {
        // Name and version become key properties. For example, domain "oracle", name "Cache" and
        // version "1" give oracle:name=Cache,version=1. Hashtable rejects a null name or version
        // with NullPointerException. Values holding characters such as comma, colon or equals are
        // not quoted here and raise MalformedObjectNameException.
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put(MB_NAME_PRP, name);
        table.put(MB_VERSION_PRP, version);
        return new ObjectName(domain, table);
    }

    /**
     * Create a model MBean to expose all public attributes and operations in an instance of an
     * arbitrary Java object.
     * @param description Description used for the model MBean
     * @param obj Instance of an arbitrary Java object that the model MBean will expose.
     * @return model MBean
     * @throws RuntimeOperationsException
     * @throws MBeanException
     * @throws InstanceNotFoundException
     * @throws InvalidTargetObjectTypeException
     */
    public static RequiredModelMBean createModelMBean(final String description,
                                                      final Object obj) throws RuntimeOperationsException,
                                                                               MBeanException,
                                                                               InstanceNotFoundException,
                                                                               InvalidTargetObjectTypeException {
        // obj must not be null, or this throws NullPointerException.
        Class<?> objClass = obj.getClass();
        ModelMBeanInfoSupport modelMBeanSupport;
        Set<ModelMBeanConstructorInfo> constructorSet = new HashSet<ModelMBeanConstructorInfo>();
        Set<ModelMBeanAttributeInfo> attributeSet = new HashSet<ModelMBeanAttributeInfo>();
        Set<ModelMBeanOperationInfo> operationSet = new HashSet<ModelMBeanOperationInfo>();

        // Only public constructors are returned, and each one is described under its own name.
        for (Constructor<?> constructor : objClass.getConstructors()) {
            constructorSet.add(new ModelMBeanConstructorInfo(constructor.getName(), constructor));
        }

        // getDeclaredMethods lists only methods declared by this class, so public methods
        // inherited from superclasses are not exposed. Overloaded methods each become a separate
        // operation info.
        for (Method method : objClass.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                operationSet.add(new ModelMBeanOperationInfo(method.getName(), method));
            }
        }

        // The concrete class name becomes the MBean class name. The null notifications argument
        // means the MBean declares no notifications.
        modelMBeanSupport = new ModelMBeanInfoSupport(objClass.getName(),
                                                      description, attributeSet.toArray(new ModelMBeanAttributeInfo[attributeSet.size()]),
                                                      constructorSet.toArray(new ModelMBeanConstructorInfo[constructorSet.size()]),
                                                      operationSet.toArray(new ModelMBeanOperationInfo[operationSet.size()]),
                                                      null);

        RequiredModelMBean modelMBean = new RequiredModelMBean(modelMBeanSupport);
        // With the "ObjectReference" type, operations invoked on the MBean are delegated by
        // reflection to obj. This must be set before the MBean is registered and used.
        modelMBean.setManagedResource(obj, MR_TYPE_OBJECT_REFERENCE);
        return modelMBean;
    }
}
