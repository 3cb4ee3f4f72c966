package com.ralnovio.pages;

/**
 * Detail page for one entry of a team agenda. TeamAgenda opens it with the same arguments as the
 * agenda's detail page ("agendaItem", the Serializable models.AgendaItem, and "subAppCode"), so it
 * shows the entry the same way: title, date and time, location and HTML body, with the share and
 * add-to-calendar actions.
 */
public class TeamAgendaItem extends AgendaItem {
}
