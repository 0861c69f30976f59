/*
 * Pairs a fixed id, given at construction, with a title and an optional image url; only title and
 * image can change afterwards.
 */
package ir.galverex.bazarkhodro.model;

import java.io.Serializable;

/**
 * An item of an option list: a city, or any other id/title pair the pickers show (brands, colours, ...).
 * The slide show also keeps its image urls in it.
 */
public class City implements Serializable
{
    private String id;
    private String title;
    /**
     * Null until setImage is called.
     */
    private String image;

    public City(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * Returns this, so a caller can write new City(id).setTitle(title) in one expression.
     */
    public City setTitle(String title)
    {
        this.title = title;
        return this;
    }

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }
}
