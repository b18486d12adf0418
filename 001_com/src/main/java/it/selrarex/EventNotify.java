package it.selrarex;

/**
* Destinatario delle notifiche di sessione; non usato dalle sessioni native.
*/
public interface EventNotify
{
}
