package com.galbevex.gremotepro2;

/** The 4x2 music widget: its provider info's initialLayout is music_widget_layout_big */
public class MusicWidgetBig extends MusicWidget {
}
