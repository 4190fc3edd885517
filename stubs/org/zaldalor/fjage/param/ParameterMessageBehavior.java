// Stand-in for the agent framework: written from this project's callers only.
package org.zaldalor.fjage.param;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.MessageBehavior;
import org.zaldalor.fjage.Performative;

/**
 * Answers parameter requests to its agent. A parameter {@code x} is read with the agent's public
 * {@code getX()} (or {@code getX(int)} for an indexed request), else its public field {@code x},
 * and set with {@code setX(v)} (or {@code setX(int, v)}), else that field. A parameter with no
 * setter and no writable field is read-only. The reply holds the value read back after a set.
 * <p>
 * It takes the plain parameter requests, the ones whose class is named {@code ParameterReq}; a
 * subclass with another name stays for the agent's other behaviours.
 */
public class ParameterMessageBehavior extends MessageBehavior {

  public ParameterMessageBehavior() {
    super(msg -> msg instanceof ParameterReq && msg.getClass().getSimpleName().equals("ParameterReq"));
  }

  @Override
  public void onReceive(Message msg) {
    ParameterReq req = (ParameterReq)msg;
    Message rsp = processParameterReq(req, null);
    agent.send(rsp != null ? rsp : new Message(req, Performative.REFUSE));
  }

  /**
   * Gets the parameters of the agent.
   * @return list of parameters, or null if there are none.
   */
  protected List<? extends Parameter> getParameterList() {
    return null;
  }

  /**
   * Gets the indexed parameters of the agent.
   * @param ndx index.
   * @return list of parameters, or null if there are none at that index.
   */
  protected List<? extends Parameter> getParameterList(int ndx) {
    return ndx < 0 ? getParameterList() : null;
  }

  /**
   * Checks if a parameter is read-only: it is if there is no setter and no writable field.
   */
  protected boolean isReadOnly(Parameter p, int ndx) {
    if (!setters(p, ndx).isEmpty()) return false;
    Field f = field(p);
    return f == null || Modifier.isFinal(f.getModifiers());
  }

  /** Gets a value instead of the bean getter, or returns null to use the getter. */
  protected Object getParam(Parameter p, int ndx) {
    return null;
  }

  /** Sets a value instead of the bean setter, or returns null to use the setter. */
  protected Object setParam(Parameter p, int ndx, Object v) {
    return null;
  }

  /** Called after a parameter is set, with the value read back. */
  protected void onParamChange(Parameter p, int ndx, Object v) {
  }

  /**
   * Gets and sets the parameters that a request asks for. Parameters that the agent does not
   * list are left out of the reply.
   * @param msg request.
   * @param rsp reply to fill in, or null to make one.
   * @return reply, or null if the agent has no parameters at the request's index.
   */
  protected ParameterRsp processParameterReq(ParameterReq msg, ParameterRsp rsp) {
    int ndx = msg.getIndex();
    List<? extends Parameter> plist = ndx < 0 ? getParameterList() : getParameterList(ndx);
    if (plist == null) return null;
    if (rsp == null) rsp = new ParameterRsp(msg);
    for (ParameterReq.Entry e: msg.requests()) {
      Parameter p = e.param;
      if (!plist.contains(p)) continue;
      boolean changed = false;
      if (e.value != null && !isReadOnly(p, ndx))
        changed = setParam(p, ndx, e.value) != null || setValue(p, ndx, e.value);
      Object v = getParam(p, ndx);
      if (v == null) v = getValue(p, ndx);
      rsp.set(p, v);
      if (changed) onParamChange(p, ndx, v);
    }
    return rsp;
  }

  ////// bean access

  private static String beanName(Parameter p) {
    String s = p.toString();
    return s.substring(0, 1).toUpperCase()+s.substring(1);
  }

  private Field field(Parameter p) {
    try {
      return agent.getClass().getField(p.toString());
    } catch (NoSuchFieldException ex) {
      return null;
    }
  }

  /**
   * Gets the setters of a parameter: those taking an index first (for an indexed request), then
   * those taking the value alone.
   */
  private List<Method> setters(Parameter p, int ndx) {
    List<Method> list = new ArrayList<>();
    for (Method m: agent.getClass().getMethods()) {
      if (!m.getName().equals("set"+beanName(p))) continue;
      Class<?>[] t = m.getParameterTypes();
      if (ndx >= 0 && t.length == 2 && t[0] == int.class) list.add(0, m);
      else if (t.length == 1) list.add(m);
    }
    return list;
  }

  private Object getValue(Parameter p, int ndx) {
    try {
      Class<?> cls = agent.getClass();
      if (ndx >= 0) {
        try {
          return cls.getMethod("get"+beanName(p), int.class).invoke(agent, ndx);
        } catch (NoSuchMethodException ex) {
          // not indexed: fall back to the plain getter
        }
      }
      try {
        return cls.getMethod("get"+beanName(p)).invoke(agent);
      } catch (NoSuchMethodException ex) {
        Field f = field(p);
        return f == null ? null : f.get(agent);
      }
    } catch (InvocationTargetException ex) {
      log.warning("Get "+p+" failed: "+ex.getCause());
    } catch (IllegalAccessException ex) {
      log.warning("Get "+p+" failed: "+ex);
    }
    return null;
  }

  /**
   * Sets a value through the setter whose argument can take it, else through the field.
   * @return true if it was set.
   */
  private boolean setValue(Parameter p, int ndx, Object v) {
    try {
      List<Method> methods = setters(p, ndx);
      for (int exact = 1; exact >= 0; exact--) {
        for (Method m: methods) {
          Class<?>[] t = m.getParameterTypes();
          Object x = convert(v, t[t.length-1], exact == 1);
          if (x == null) continue;
          if (t.length == 2) m.invoke(agent, ndx, x);
          else m.invoke(agent, x);
          return true;
        }
      }
      Field f = field(p);
      Object x = f == null ? null : convert(v, f.getType(), false);
      if (x == null || Modifier.isFinal(f.getModifiers())) return false;
      f.set(agent, x);
      return true;
    } catch (InvocationTargetException ex) {
      log.warning("Set "+p+" failed: "+ex.getCause());
    } catch (IllegalAccessException ex) {
      log.warning("Set "+p+" failed: "+ex);
    }
    return false;
  }

  /**
   * Converts a value to a type: as it is if it is of that type, else (unless {@code exact}) a
   * number to another kind of number.
   * @return converted value, or null if it cannot be converted.
   */
  private static Object convert(Object v, Class<?> type, boolean exact) {
    Class<?> t = MethodType.methodType(type).wrap().returnType();
    if (t.isInstance(v)) return v;
    if (exact) return null;
    if (v instanceof Number) {
      Number n = (Number)v;
      if (t == Integer.class) return n.intValue();
      if (t == Long.class) return n.longValue();
      if (t == Float.class) return n.floatValue();
      if (t == Double.class) return n.doubleValue();
      if (t == Short.class) return n.shortValue();
      if (t == Byte.class) return n.byteValue();
    }
    return null;
  }
}
