/*
 * Carries one notification between the server parser, DbStore and the screens; the id is what
 * DbStore matches rows on. read is false on every item parsed from the server, and
 * DbStore.insertNotification leaves the stored flag alone. So only updateNotification and rows
 * read back from the database carry a true value.
 */
package ir.galverex.bazarkhodro.model;

import java.io.Serializable;

/**
 * A notification from the server or a push message, stored in DbStore.
 */
public class NotificationItem implements Serializable
{
    private String id;
    private String title;
    private String date;
    private String subtitle;
    private String content;
    /**
     * False by default.
     */
    private boolean read;

    public NotificationItem(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public boolean isRead()
    {
        return read;
    }

    public void setRead(boolean read)
    {
        this.read = read;
    }

}
