/*
 * Per-density constants for the welcome layout, selected by the background bitmap's width in
 * onCreate. blueAreaBottom is a y coordinate in background-bitmap space, and spriteBottom a y
 * coordinate in paste-word-bitmap space.
 */
package com.daltavia.sprite.app;

/**
 * bitmap type 
 *
 */
enum BitmapType
{
    TYPE_MEDIUM(272, 80), TYPE_LOW(190, 60), TYPE_HEIGH(447, 118), TYPE_XHIGH(543, 152);
    
    public int blueAreaBottom;
    public int spriteBottom;

    BitmapType(int blueAreaBottom, int spriteBottom)
    {
        this.blueAreaBottom = blueAreaBottom;
        this.spriteBottom = spriteBottom;
    }
    
    @Override
    public final String toString()
    {
        String s;
        switch (this)
        {
            case TYPE_MEDIUM:
            {
                s = "Bitmap for 320*480";
                break;
            }
            case TYPE_LOW:
            {
                s = "Bitmap for 240*320";
                break;
            }
            case TYPE_HEIGH:
            {
                s = "Bitmap for 480*800";
                break;
            }
            case TYPE_XHIGH:
            {
                s = "Bitmap for 640*960";
                break;
            }
            default:
            {
                s = super.toString();
                break;
            }
        }
        return s;
    }
}
