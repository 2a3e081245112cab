/*
 * Holds one imported feedback entry: an id and a name, each trimmed and turned into "" when null,
 * the FeedbackKey it maps to, and a block name that can be set after construction. Only the block
 * name can change.
 */
package nl.elrivo.cs3.domain;

import nl.elrivo.cs3.feedback.FeedbackKey;

public class ImportedFeedbackDefinition
{
    private final String id;
    private final String name;
    private final FeedbackKey key;
    /**
     * Starts as "" and setBlockName treats null the same way, so getBlockName never returns null.
     */
    private String blockName;

    public ImportedFeedbackDefinition(String id, String name, FeedbackKey key)
    {
        this.id = id == null ? "" : id.trim();
        this.name = name == null ? "" : name.trim();
        this.key = key;
        this.blockName = "";
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public FeedbackKey getKey()
    {
        return key;
    }

    public String getBlockName()
    {
        return blockName;
    }

    public void setBlockName(String blockName)
    {
        this.blockName = blockName == null ? "" : blockName.trim();
    }

    @Override
    public String toString()
    {
        return "ImportedFeedbackDefinition{"
                + "id='" + id + '\''
                + ", name='" + name + '\''
                + ", key=" + key
                + ", blockName='" + blockName + '\''
                + '}';
    }
}
