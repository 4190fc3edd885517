package org.zaldalor.unet.remote;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.zaldalor.fjage.AgentID;
import org.zaldalor.fjage.Message;
import org.zaldalor.fjage.WakerBehavior;
import org.zaldalor.unet.DatagramParam;
import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.ParameterReq;
import org.zaldalor.fjage.param.ParameterRsp;
import org.zaldalor.unet.UnetException;
import org.zaldalor.unet.Utils;

/**
 * Implements control and notification parsing and message encapsulation for remote messages.
 */
class RemoteCodec {

  /**
   * Message kinds use only the high nibble of the second PDU byte, because decode masks that byte
   * with 0xF0.
   */
  private final int paramGetReq = 0x10;
  private final int paramSetReq = 0x20;
  private final int paramNtf = 0x30;
  private final int scriptReq = 0x40;
  private final int scriptRsp = 0x50;
  private final int textReq = 0x60;
  private final int fputReq = 0x70;
  private final int fgetReq = 0x80;
  private final int fileNtf = 0x90;
  private long timeout = 2000;      // 2s timeout

  private RemoteControl remote = null;

  /**
   * Tokens cycle from 1 to 125 and then wrap to 0, so each token fits in one byte on the wire.
   */
  private int currentToken = 0;
  /**
   * Token of the last incoming request, echoed back as the first byte of the matching
   * notification.
   */
  private int requestedToken = -1;
  private Map<Integer, Message> pendingRequests = new HashMap<Integer, Message>();
  private Map<Integer, RemoteCleanupBehaviour> pendingReqWakers = new HashMap<Integer, RemoteCleanupBehaviour>();
  private List<AgentParam> registeredParams = new ArrayList<AgentParam>();

  /**
   * Drops a pending request if its reply has not arrived before the timeout.
   */
  private class RemoteCleanupBehaviour extends WakerBehavior {
    private Integer token;

    public RemoteCleanupBehaviour(long timeout, Integer token) {
      super(timeout);
      this.token = token;
    }

    @Override
    public void onWake() {
      log.fine("Removing timed out request with token=" + token);
      pendingRequests.remove(token);
    }
  }

  private class AgentParam implements Serializable {
    private static final long serialVersionUID = 1L;
    public AgentID aid;
    public Class<?> cls;
    public int seq;

    public AgentParam(AgentID aid, Class<?> cls, int seq) {
      this.aid = aid;
      this.cls = cls;
      this.seq = seq;
    }
  }

  public RemoteCodec(RemoteControl remote) {
    this.remote = remote;
  }

  /**
   * Returns a list of byte (PDU) arrays representing a remote agent message (encoded).
   * Returns null if the parameters are unsupported, a string or array is too long to encode or
   * the encoded message exceeds the MTU.
   * If the encoded parameter notification is too big for single frame transfer,
   * the PDU array list will contain more than one element.
   */
  public List<byte[]> encode(Message msg) {
    VarOutputPDU pdu = null;
    List<byte[]> encodedPduList = new ArrayList<byte[]>();
    int mtu = getMTU();

    try {
      // The initial capacity is only a starting size; oversized output is caught by the MTU check
      // at the end.
      pdu = new VarOutputPDU(256);

      if (msg instanceof RemoteGetParamReq) {
        RemoteGetParamReq req = (RemoteGetParamReq)msg;
        AgentID agentid = req.getRemoteAgentID();
        // All parameters in one request must belong to a single registered enum class, otherwise
        // -1 is returned and nothing is encoded.
        int classSeq = getClassSeq(agentid, req);
        if (classSeq == -1) {
          remote.getLogger().warning("Unsupported parameter(s): " + req);
          return null;
        }

        pdu.write8(getNextToken(req));
        pdu.write8(paramGetReq);
        int agentHash = getHashFromAgentID(agentid);
        pdu.write16(agentHash);
        pdu.write8(classSeq);
        pdu.write8(req.getIndex());
        // Ordinals are sent one-based so that a zero byte can mark the end of the list when
        // decoding.
        for (ParameterReq.Entry p: req.requests())
          pdu.write8(p.param.ordinal()+1);
      } else if (msg instanceof RemoteSetParamReq) {
        RemoteSetParamReq req = (RemoteSetParamReq)msg;
        AgentID agentid = req.getRemoteAgentID();
        int classSeq = getClassSeq(agentid, req);
        if (classSeq == -1) {
          remote.getLogger().warning("Unsupported parameter(s): " + req);
          return null;
        }

        pdu.write8(getNextToken(req));
        pdu.write8(paramSetReq);
        int agentHash = getHashFromAgentID(agentid);
        // The top bit of the 16-bit hash flags "no ack wanted"; decode masks it off with 32767, so
        // agent hashes must fit in 15 bits.
        if (!req.isAckReq())
          agentHash |= 32768;       // Top bit MSB 1000000000000000
        pdu.write16(agentHash);
        pdu.write8(classSeq);
        pdu.write8(req.getIndex());
        for (ParameterReq.Entry p: req.requests()) {
          pdu.write8(p.param.ordinal()+1);
          pdu.writeObject(p.value);
        }
      } else if (msg instanceof RemoteScriptReq) {
        RemoteScriptReq req = (RemoteScriptReq)msg;
        if (req.isAckReq())
          pdu.write8(getNextToken(req));
        else
          pdu.write8(-1);                     // Request, no reply.

        pdu.write8(scriptReq);

        int agentHash = 0;
        if (!req.isAckReq())
          agentHash |= 128;            // Top bit MSB 10000000

        pdu.write8(agentHash);
        pdu.writeObject(req.getScriptName());
        if (req.getArgs() != null)
          pdu.writeObject(req.getArgs());
      } else if (msg instanceof RemoteParamNtf) {
        RemoteParamNtf rsp = (RemoteParamNtf)msg;
        // Echoes the token of the request being answered so the peer can find its pending request.
        pdu.write8(requestedToken);
        pdu.write8(paramNtf);
        int agentHash = getHashFromAgentID(rsp.getRemoteAgentID());
        pdu.write16(agentHash);

        // Need to look through parameter list for a class of parameters a
        // an AgentID has implemented.
        int classSeq = getClassSeq(rsp);
        if (classSeq == -1) {
          remote.getLogger().warning("Unsupported parameter(s): " + rsp);
          return null;
        }
        pdu.write8(classSeq);
        pdu.write8(rsp.getIndex());

        // The following will be prepended to any other pdus.
        byte[] metainfo = pdu.toByteArray();
        for (Parameter p: rsp.parameters()) {
          // State before adding this parameter, used as the finished PDU if adding it exceeds the
          // MTU.
          byte[] currentPdu = pdu.toByteArray();
          pdu.write8(p.ordinal()+1);
          pdu.writeObject(rsp.get(p));
          // Check that the MTU is not exceeded
          if ((pdu.size() > mtu)) {
            // End of current PDU reached. Copy what is there to a byte[] for TX.
            encodedPduList.add (currentPdu.clone());
            // Start a new PDU and save the last parameter for it...
            pdu = new VarOutputPDU(mtu);
            // Lead the new PDU with the metainfo retained earlier
            pdu.write(metainfo);
            pdu.write8(p.ordinal()+1);
            pdu.writeObject(rsp.get(p));
          }
        }
      } else if (msg instanceof RemoteScriptNtf) {
        pdu.write8(requestedToken);
        pdu.write8(scriptRsp);
      } else if (msg instanceof RemoteTextReq) {
        RemoteTextReq req = (RemoteTextReq)msg;
        // Text and file-put messages use token 0 because no reply is expected or tracked.
        pdu.write8(0);
        pdu.write8(textReq);
        String s = req.getText();
        if (s != null && s.length() > 0)
          pdu.write(req.getText().getBytes());
      } else if (msg instanceof RemoteFilePutReq) {
        RemoteFilePutReq req = (RemoteFilePutReq)msg;
        pdu.write8(0);
        pdu.write8(fputReq);
        pdu.writeObject(req.getFilename());
        pdu.write(req.getData());
      } else if (msg instanceof RemoteFileGetReq) {
        RemoteFileGetReq req = (RemoteFileGetReq)msg;
        pdu.write8(getNextToken(req));
        pdu.write8(fgetReq);
        pdu.writeObject(req.getFilename());
      } else if (msg instanceof RemoteFileNtf) {
        RemoteFileNtf rsp = (RemoteFileNtf)msg;
        pdu.write8(requestedToken);
        pdu.write8(fileNtf);
        pdu.writeObject(rsp.getFilename());
        pdu.write(rsp.getData());
      }

      // Also fails when getMTU returned -1, because any PDU is then bigger than the MTU.
      if (pdu.size() > mtu)
        return null;
      else {
        encodedPduList.add(pdu.toByteArray());
        return encodedPduList;
      }
    } catch (Error | UnetException e) {
      remote.getLogger().warning(e.toString());
      return null;
    } finally {
      Utils.closeQuietly(pdu);
    }
  }

  public Message decode(byte[] buf) {
    VarInputPDU pdu = null;
    Message msg = null;

    try {
      pdu = new VarInputPDU(buf);
      int token = pdu.read8();
      int msgmask = pdu.read8();
      // The low nibble of the type byte is ignored.
      int msgType = (msgmask & 0xF0);
      int bytehash = 0;
      int index = -1;
      AgentID aid = null;
      Parameter p = null;
      Class<?> paramtype = null;
      Message prevReq = null;
      int ordinal;
      int classseq = -1;

      switch (msgType) {
        case paramGetReq:
                    msg = new RemoteGetParamReq();
                    // Stored so that the reply this side sends carries the same token.
                    requestedToken = token;

                    aid = getAgentIDfromHash(pdu.read16());
                    if (aid == null) {
                        remote.getLogger().warning("Unknown agent hash in PDU");
                        return null;
                    }
                    classseq = pdu.read8(); // This is the seq of the first class of parameters from an agent that we have remembered in remote.
                    ((RemoteGetParamReq)msg).setRemoteAgentID(aid);
                    index = pdu.read8();
                    ((RemoteGetParamReq)msg).setIndex(index);

                    boolean hasParams = true;
                    while (hasParams) {
                        ordinal = pdu.read8()-1; // Zero-based ordinal from Java is 0 not found, 1 is the first parameter.
                        // available() is never below zero, so in practice only a zero ordinal byte
                        // ends the list.
                        if (ordinal >= 0 && pdu.available() > -1) {
                            p = getParamEnum(aid, ordinal, index, classseq); // This is the enum from in the class of parameters
                            if (p == null) {
                                remote.getLogger().warning("Unknown parameter in PDU");
                                return null;
                            }
                            ((RemoteGetParamReq)msg).get(p);
                        } else
                            hasParams = false;
                    }
          break;
        case paramSetReq:
                    msg = new RemoteSetParamReq();
                    requestedToken = token;

                    bytehash = pdu.read16();
                    ((RemoteSetParamReq)msg).setAckReq((bytehash & 32767) == bytehash); // MSB not set means Ack needed.
                    bytehash = bytehash & 32767; // Mask out ack value itself MSB is 0 0111111111111111

                    aid = getAgentIDfromHash(bytehash);
                    ((RemoteSetParamReq)msg).setRemoteAgentID(aid);

                    classseq = pdu.read8(); // This is the seq of the first class of parameters from an agent that we have remembered in remote.
                    index = pdu.read8();
                    ((RemoteSetParamReq)msg).setIndex(index);
                    boolean hassetParams = true;
                    while (hassetParams) {
                        ordinal = pdu.read8()-1;  // Zero-based ordinal from Java is 0 not found, 1 is the first parameter.
                        if (ordinal >= 0) {
                            p = getParamEnum(aid, ordinal, index, classseq);
                            if (p == null) {
                                remote.getLogger().warning("Unknown parameter in PDU");
                                return null;
                            }
                            paramtype = getParamType(aid, p, index);
                            ((RemoteSetParamReq)msg).set(p, castType(paramtype, pdu.readObject()));
                        }
                        // Unlike the get request, set and notification lists end when the input
                        // runs out rather than on a zero byte.
                        if (pdu.available() <= 0)
                            hassetParams = false;
                    }

          break;
        case paramNtf:
                    // Leaves the request pending until its timeout, as a notification too big for
                    // one PDU comes in several with the same token.
                    prevReq = pendingRequests.get(token);
                    if (prevReq == null) {
                        remote.getLogger().warning("No request for token " + token);
                        return null;
                    }

                    msg = new RemoteParamNtf(prevReq);
                    aid = getAgentIDfromHash(pdu.read16());
                    classseq = pdu.read8(); // This is the seq of the first class of parameter set from an agent that we have remembered in remote.
                    index = pdu.read8();
                    ((RemoteParamNtf)msg).setIndex(index);
                    ((RemoteParamNtf)msg).setRemoteAgentID(aid);

                    boolean hasntfParams = true;
                    while (hasntfParams) {
                        ordinal = pdu.read8()-1; // Zero-based ordinal from Java is 0 not found, 1 is the first parameter.
                        if (ordinal >= 0) {
                            p = getParamEnum(aid, ordinal, index, classseq);
                            if (p == null) {
                                remote.getLogger().warning("Unknown parameter in PDU");
                                return null;
                            }
                            paramtype = getParamType(aid, p, index);
                            ((RemoteParamNtf)msg).set(p, castType(paramtype, pdu.readObject()));
                        }
                        if (pdu.available() <= 0)
                            hasntfParams = false;
                    }
          break;

        case scriptReq:
                    msg = new RemoteScriptReq();
                    requestedToken = token;

                    bytehash = pdu.read8();
                    ((RemoteScriptReq)msg).setAckReq((bytehash & 127) == bytehash); // MSB not set means Ack needed.

                    String scriptName =(String)pdu.readObject();
                    ((RemoteScriptReq)msg).setScriptName(scriptName);

                    // Script arguments are optional; they are present only when bytes remain after
                    // the name.
                    if (pdu.available() > 0) {
                        int[] arglist = pdu.readIntArray();
                        ArrayList<Integer> alist = new ArrayList<Integer>();
                        for (int i : arglist)
                            alist.add(i);
                        ((RemoteScriptReq)msg).setArgs(alist);
                    }
          break;
        case scriptRsp:
                    prevReq = getRequestForToken(token);    // Remove the request from list
                    if (prevReq == null) {
                        remote.getLogger().warning("No request for token " + token);
                        return null;
                    }

                    msg = new RemoteScriptNtf(prevReq);
          break;

        case textReq:
                    msg = new RemoteTextNtf();
                    // The text is everything left after the two header bytes, decoded with the
                    // platform default charset.
                    byte[] data = new byte[pdu.available()];
                    pdu.read(data);
                    ((RemoteTextNtf)msg).setText(new String(data));
          break;

        case fputReq:
                    msg = new RemoteFilePutReq();
                    ((RemoteFilePutReq)msg).setFilename((String)pdu.readObject());
                    data = new byte[pdu.available()];
                    pdu.read(data);
                    ((RemoteFilePutReq)msg).setData(data);
          break;

        case fgetReq:
                    requestedToken = token;
                    msg = new RemoteFileGetReq();
                    ((RemoteFileGetReq)msg).setFilename((String)pdu.readObject());
          break;

        case fileNtf:
                    prevReq = getRequestForToken(token);    // Remove the request from list
                    if (prevReq == null) {
                        remote.getLogger().warning("No request for token " + token);
                        return null;
                    }

                    msg = new RemoteFileNtf(prevReq);
                    ((RemoteFileNtf)msg).setFilename((String)pdu.readObject());
                    data = new byte[pdu.available()];
                    pdu.read(data);
                    ((RemoteFileNtf)msg).setData(data);
          break;

        default:
          // Unknown message type, nothing decoded
      }
    } catch (Error e)
    {
      msg = null;
    } finally {
      Utils.closeQuietly(pdu);
    }

    return msg;
  }

  void clear() {
    pendingRequests.clear();
  }

  int getPendingCount() {
    return pendingRequests.size();
  }

  boolean registerParameters(AgentID agentid, Class<?> cls, int classnumber) {
    return registeredParams.add(new AgentParam(agentid, cls, classnumber));
  }

  boolean hasRegisteredParameters() {
    return !registeredParams.isEmpty();
  }

  /**
   * Looks an enum constant up by its string form among classes registered for this agent; gives
   * null if nothing matches.
   */
  Parameter getParamEnum(String name, AgentID aid) {
    for (AgentParam pp: registeredParams)
      if (pp.aid.equals(aid)) {
        Parameter[] plist = (Parameter[])pp.cls.getEnumConstants();
        for (Parameter p: plist) {
          if (p.toString().equals(name)) {
            return p;
          }
        }
      }
    return null;
  }

  private void removeRequestTimeout(int token) {
    RemoteCleanupBehaviour rcb = pendingReqWakers.get(token);
    if (rcb != null)
      rcb.stop();           // Stop will make sure the actual Waker behaviour is removed from the agent/queue.
    pendingReqWakers.remove(token);
  }

  private void addRequestTimeout(long rtimeout, Integer token) {
    RemoteCleanupBehaviour reqwaker = new RemoteCleanupBehaviour(rtimeout, token);
    pendingReqWakers.put(token, reqwaker); // add it to records
    remote.add(reqwaker);                  // add it to agent queue
  }

  /**
   * Query the requested agent for its defined parameter type.
   * @param agentid the AgentID of the target agent
   * @param param the **enum** used to identify the desired parameter
   * @param ndx the index of the parameter queried; if it's a non-indexed one, pass in -1
   * @return the data type that is appropriate to pass into the setParam for that particular enum of the agent
   */
  private Class<?> getParamType(AgentID agentid, Parameter param, int ndx) {
    try {
      // Resolves the type through the local agent's getter, setter or public field, so the agent
      // must be in this container.
      Class<?> cls = remote.getContainer().getAgent(agentid).getClass();
      String fldName = param.toString();
      String methodNameFragment = fldName.substring(0,1).toUpperCase() + fldName.substring(1);

      try {
        if (ndx < 0) {
          Method m = cls.getMethod("get" + methodNameFragment);
          // getMethod throws instead of returning null, so a missing getter goes straight to the
          // catch below.
          if (m == null)
            m = cls.getMethod("set" + methodNameFragment);
          return m.getReturnType();
        } else {
          Method m = cls.getMethod("get" + methodNameFragment, new Class<?>[] {int.class});
          if (m == null)
            m = cls.getMethod("set" + methodNameFragment, new Class<?>[] {int.class});
          return m.getReturnType();
        }
      } catch (NoSuchMethodException e) {
        // Indexed parameters have no field fallback.
        if (ndx >= 0)
          throw e;
        Field f = cls.getField(fldName);
        return f.getType();
      }
    } catch (Exception ex) {
      remote.getLogger().warning("Remote get/set param request failed");
    }

    return null;
  }

  private Object castType(Class<?> paramtype, Object object) {
    try {
      if (paramtype.equals(Boolean.class) || paramtype.equals(boolean.class)) {
        // Booleans travel as numbers, and only the value 1 means true.
        return (((Number)object).intValue() == 1);
      } else if (paramtype.equals(Byte.class) || paramtype.equals(byte.class)) {
        return ((Number)object).byteValue();
      } else if (paramtype.equals(Integer.class) || paramtype.equals(int.class)) {
        return ((Number)object).intValue();
      } else if (paramtype.equals(Float.class) || paramtype.equals(float.class)) {
        // Float and double are cast directly, so a value that arrives as some other Number type
        // fails and gives null.
        return ((Float)object).floatValue();
      } else if (paramtype.equals(Double.class) || paramtype.equals(double.class)) {
        return ((Double)object).doubleValue();
      } else if (paramtype.equals(Long.class) || paramtype.equals(long.class)) {
        return ((Number)object).longValue();
      } else if (paramtype.equals(int[].class)) {
        Number[] in = (Number[])object;
        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++)
          out[i] = in[i].intValue();
        return out;
      } else if (paramtype.equals(Integer[].class)) {
        Number[] in = (Number[])object;
        Integer[] out = new Integer[in.length];
        for (int i = 0; i < in.length; i++)
          out[i] = in[i].intValue();
        return out;
      } else if (paramtype.equals(long[].class)) {
        Number[] in = (Number[])object;
        long[] out = new long[in.length];
        for (int i = 0; i < in.length; i++)
          out[i] = in[i].longValue();
        return out;
      } else if (paramtype.equals(Long[].class)) {
        Number[] in = (Number[])object;
        Long[] out = new Long[in.length];
        for (int i = 0; i < in.length; i++)
          out[i] = in[i].longValue();
        return out;
      } else if (paramtype.equals(byte[].class)) {
        Number[] in = (Number[])object;
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++)
          out[i] = in[i].byteValue();
        return out;
      } else if (paramtype.equals(Byte[].class)) {
        Number[] in = (Number[])object;
        Byte[] out = new Byte[in.length];
        for (int i = 0; i < in.length; i++)
          out[i] = in[i].byteValue();
        return out;
      } else if (paramtype.equals(char[].class)) {
        return ((String)object).toCharArray();
      } else if (paramtype.equals(String.class)) {
        return new String(((String)object));
      }
    } catch (Exception e) {
      Logger.getLogger(toString()).warning("Can not cast to " + paramtype + ": " + e.getMessage());
    }
    return null;
  }

  private AgentID getAgentIDfromHash(int hashvalue) {
    return remote.getAgentIDfromHash(hashvalue);
  }

  private int getHashFromAgentID(AgentID agentid) {
    return remote.getHashFromAgentID(agentid);
  }

  private Parameter getParamEnum(AgentID aid, int ordinal, int index, int classSeq) {
    if (aid == null || ordinal < 0)
      return null;
    for (AgentParam ap: registeredParams)
      if (ap.aid.getName().equals(aid.getName()) && ap.seq == classSeq) {
        Object[] constants = ap.cls.getEnumConstants();
        if (constants == null || ordinal >= constants.length)
          return null;
        // The ordinal here is already zero-based, because decode subtracted 1.
        return (Parameter)constants[ordinal];
      }
    return null;
  }

  private int getNextToken(Message msg) {
    if (currentToken < 125) // Zero based
      currentToken++;
    else
      currentToken = 0;

    pendingRequests.put(currentToken, msg);
    // Each request stays pending for 10 minutes (600000 ms) unless a script or file reply removes
    // it first.
    long tout = 600000; // 10 mins request life
    removeRequestTimeout(currentToken);   // stop the timeout of an earlier request with this token
    addRequestTimeout(tout, currentToken);

    return currentToken;
  }

  private Message getRequestForToken(int token) {
    Message msg = pendingRequests.get(token);
    pendingRequests.remove(token);
    removeRequestTimeout(token);
    return msg;
  }

  private int getMTU() {
    ParameterReq req = new ParameterReq(remote.getTransport());
    req.get(DatagramParam.MTU);
    // Blocks for up to the 2 s timeout waiting for the transport's reply.
    ParameterRsp rsp = (ParameterRsp)remote.request(req, timeout);
    if (rsp != null) {
      return ((Number)rsp.get(DatagramParam.MTU)).intValue();
    }
    // -1 makes any encode attempt fail the MTU check.
    return -1;  // Error condition.
  }

  private int getClassSeq(AgentID aid, ParameterReq req) {
    Class<?> cls = null;

    // Find parameter class, they should all be same, abandon
    // at first difference, error.
    for (ParameterReq.Entry e : req.requests()) {
      if (cls == null)
        cls = e.param.getClass();
      else if (!e.param.getClass().equals(cls))
        return -1;
    }

    // Get index of that class from remote.
    for (AgentParam ap: registeredParams)
      if (aid.getName().equals(ap.aid.getName()) && ap.cls.equals(cls))
        return ap.seq;

    // An empty request leaves cls null, which matches no registration, so -1 is returned.
    return -1;
  }

  private int getClassSeq(RemoteParamNtf req) {
    Class<?> cls = null;

    // Find parameter class, they should all be same, abandon
    // at first difference, error.
    for (Parameter p: req.parameters()) {
      if (cls == null)
        cls = p.getClass();
      else if (!p.getClass().equals(cls))
        return -1;
    }

    AgentID aid = req.getRemoteAgentID();
    if (aid == null)
      return -1;

    // Get index of that class from remote.
    for (AgentParam ap: registeredParams)
      if (aid.getName().equals(ap.aid.getName()) && ap.cls.equals(cls))
        return ap.seq;

    return -1;
  }
}
