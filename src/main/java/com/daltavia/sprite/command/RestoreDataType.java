/*
 * Names the three restorable data kinds, and toString gives the label used as the XML element name
 * in progress messages. total and current live on the enum constants themselves, so every user of
 * a constant shares them.
 */
package com.daltavia.sprite.command;

enum RestoreDataType
{
    SMSES("smses"), CONTACTS("contacts"), CALLLOGS("calllogs");

    private String label;

    private int total;

    private int current;

    RestoreDataType(String label)
    {
        this.label = label;
        total = 0;
        current = 0;
    }

    public int getTotal()
    {
        return total;
    }

    public void setTotal(int total)
    {
        this.total = total;
    }

    public int getCurrent()
    {
        return current;
    }

    public void setCurrent(int current)
    {
        this.current = current;
    }

    @Override
    public String toString()
    {
        return label;
    }
}
