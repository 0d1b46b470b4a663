package app.ralnonix;

// Eigene Klasse je Widget-Art; kind() nennt die Art.
public class LaW_month extends LaWidgetProvider { @Override protected String kind() { return "month"; } }
