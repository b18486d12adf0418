package it.selrarex;

/**
* Reso da una funzione nativa che la libreria sostitutiva non serve (lancia SelrarexException).
*/
public class MechanismInfo
{
}
