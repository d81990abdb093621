/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: the message centre prints each message it is given and keeps it in sent.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static final List<MessageInfo> sent = new ArrayList<>();

    public static Long sendMessage(MessageInfo messageInfo) {
        sent.add(messageInfo);
        System.out.println("[message] " + JSON.toJSONString(messageInfo));
        return (long) sent.size();
    }
}
