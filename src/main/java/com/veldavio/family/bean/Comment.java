/*
 * A Jackson bean for one comment: the author's avatar and nickname, an optional reply, and the
 * approval count and flag. Times are kept as the server's strings and are not parsed here.
 */
package com.veldavio.family.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment {
    /**
     * This is 0 when the JSON lacks commentId.
     */
    private int commentId;
    private String avatar;
    private String nickname;
    private String comment;
    private String commentTime;
    private String replyContent;//the teacher's reply; empty when none
    private String replyTime;
    private int approvalCount;
    private boolean hasApproval;

    public int getCommentId() {
        return commentId;
    }

    public void setCommentId(int commentId) {
        this.commentId = commentId;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(String commentTime) {
        this.commentTime = commentTime;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    public String getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public int getApprovalCount() {
        return approvalCount;
    }

    public void setApprovalCount(int approvalCount) {
        this.approvalCount = approvalCount;
    }

    /**
     * Jackson maps isHasApproval and setHasApproval to the JSON key hasApproval, so renaming
     * either one changes the key or breaks the pair.
     */
    public boolean isHasApproval() {
        return hasApproval;
    }

    public void setHasApproval(boolean hasApproval) {
        this.hasApproval = hasApproval;
    }
}
