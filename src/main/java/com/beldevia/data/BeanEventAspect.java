/*
 * Makes void single-argument set* methods on BoundBean subclasses fire property change events.
 * Around advice reads the old value through the matching getter, runs the setter, then calls the
 * bean's firePropertyChange.
 */
package com.beldevia.data;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.annotation.SuppressAjWarnings;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class BeanEventAspect {
  @Pointcut(value="execution(void com.beldevia.data.BoundBean+.set*(*)) && target(bean) && args(newValue)", argNames="bean,newValue")
  void setter(BoundBean bean, Object newValue) { }

  @SuppressAjWarnings({"adviceDidNotMatch"})
  @Around(value="setter(bean, newValue)", argNames="bean,newValue,pjp")
  public void notify(BoundBean bean, Object newValue, ProceedingJoinPoint pjp) throws Throwable {
    PropertyDescriptor prop = findProperty((MethodSignature) pjp.getSignature());
    Object oldValue = null;
    Method getter;
    // An IllegalAccessException aborts before the setter runs; setters without a matching
    // descriptor still run but fire nothing.
    if (prop != null && (getter = prop.getReadMethod()) != null)
      try {
        oldValue = getter.invoke(bean);
      } catch (InvocationTargetException e) {
          // getter failed; the old value is treated as null
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    pjp.proceed(new Object[] { bean, newValue });
    // Identity comparison: writing back the same reference fires no event, while an equal but
    // distinct object, such as a new String with the same text, still fires.
    if (prop != null && oldValue != newValue)
      bean.firePropertyChange(prop.getName(), oldValue, newValue);
  }

  private PropertyDescriptor findProperty(MethodSignature sig) {
    BeanInfo info;
    try {
      Class<?> c = sig.getDeclaringType();
      // Stopping introspection at the superclass keeps only properties introduced by the setter's
      // declaring class.
      info = Introspector.getBeanInfo(c, c.getSuperclass());
    } catch (IntrospectionException e) {
      return null;
    }
    Method writeMethod = sig.getMethod();
    for (PropertyDescriptor prop : info.getPropertyDescriptors())
      if (writeMethod.equals(prop.getWriteMethod()))
        return prop;
    return null;
  }
}
