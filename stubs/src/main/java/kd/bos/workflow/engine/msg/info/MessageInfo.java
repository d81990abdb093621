/*
 * Platform stand-in (host platform kd.bos.*, not served by any registry), written from the calls of
 * this project: a message-centre message.
 */
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * Holds a message-centre message as plain get/set fields with no checks;
 * MessageCenterServiceHelper.sendMessage keeps each one in its sent list and prints it as JSON.
 */
public class MessageInfo {

    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString messageTag;
    private List<Long> userIds;
    private Long senderId;
    private String entityNumber;
    private String type;
    private String operation;
    private Long bizDataId;
    private String contentUrl;
    private String notifyType;

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }
}
